/*
 * Builds a styled document pane on a console command environment and gives its view factory a
 * style sheet in which item elements ask for a view factory class that cannot be loaded. After the
 * document is set and laid out, the item must still have a view: a tree view with a positive
 * height.
 */
package com.obdelio.xmledit.styledview;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.MostCommands;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.edit.ConsoleCommandEnv;
import com.obdelio.xmledit.stylesheet.StyleSheetLoader;
import com.obdelio.xmledit.view.TreeView;

import org.junit.jupiter.api.Test;

class StyledViewFactoryTest
{
    @Test
    void anElementWhoseViewFactoryCannotBeLoadedIsLaidOutAsATree() throws Exception
    {
        CommandEnv env = new ConsoleCommandEnv(new CommandEnv());
        MostCommands.registerWith(env.getCommandRegistry());
        StyledDocumentView view =
            (StyledDocumentView) new StyledDocumentPane(env).getDocumentView();
        view.getStyledViewFactory().setStyleSheet(new StyleSheetLoader().load(
            "doc { display: block; }\n" +
            "item { display: view(\"com.example.MissingFactory\"); }\n",
            null, null, null));

        Document doc = new Document();
        Element root = new Element(Name.get("doc"));
        doc.appendChild(root);
        Element item = new Element(Name.get("item"));
        item.appendChild(new Text("text"));
        root.appendChild(item);
        view.setDocument(doc);
        view.layout(400, -1, true);

        // The view stores the view it made for each element as listener data under its own
        // listener index, so a lookup by that index returns the item's view.
        Object itemView =
            item.getDocumentListenerData(doc.indexOfDocumentListener(view, true));
        assertTrue(itemView instanceof TreeView);
        assertTrue(((TreeView) itemView).height > 0);
    }
}
