/*
 * Shows a toolbar row above a scrollable `CharacterTable`, from which a character is picked for
 * copying or for a favorites list. The toolbar holds an insert-by-name button, a Unicode block
 * combo and a font menu button. Choosing a block scrolls the table to that block's first
 * character. Favorites are laid out in the private use area starting at U+E000 and are reached
 * through the last combo entry. A right-click popup acts on the character under the pointer, saved
 * in `pickedChar` between opening the menu and choosing an item. The insert-by-name button runs
 * whatever command the document view binds to the same inputs as the editor's default binding for
 * that command. Subclasses can step into range, favorites and font changes by overriding the
 * protected `do*` hooks.
 */
package com.obdelio.xmledit.cmd.character;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.FontChooserDialog;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.MenuIcon;
import com.obdelio.guiutil.Separator;
import com.obdelio.xmledit.control.Binding;
import com.obdelio.xmledit.control.BindingSpec;
import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.control.UserInput;
import com.obdelio.xmledit.edit.XMLClipboard;
import com.obdelio.xmledit.view.DefaultBindingSpecs;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

/**
 * Enter a Unicode character by choosing it from an interactive table.
 */
public class CharacterChooser extends JPanel
                              implements ActionListener, MouseListener {
	
   /**
    * Builds a two-row grid: row 0 holds the button, a separator, the stretching combo and the font
    * button. Row 1 is the table's scroll pane spanning all 4 columns and taking all extra space.
    */
   public CharacterChooser()
   {
      super(new GridBagLayout());
   
      GridBagConstraints c = new GridBagConstraints();
      c.insets.top = 2;
      c.insets.left = 2;

      IconResource icon = new IconResource(CharacterChooser.class, 
                                           "insertCharByName.png");
      insertCharByNameButton = new JButton(icon);
      insertCharByNameButton.setDisabledIcon(icon);
      DialogUtil.setIconic(insertCharByNameButton);

      String insertCharByNameToolTip = 
         Msg.msg("CC.insertCharByNameToolTip");

      // The insert-by-name button gets its action command and listener only when a default binding
      // with user inputs exists. Otherwise it stays disabled and unwired, and `setDocumentView`
      // relies on that difference.
      BindingSpec bindingSpec = findDefaultBindingSpec("insertCharByName");
      if (bindingSpec == null) {
         insertCharByNameUserInputs = null;
         insertCharByNameButton.setEnabled(false);
      } else {
         insertCharByNameUserInputs = bindingSpec.getUserInputs();
         // Appends the key inputs to the tooltip in brackets, so the user sees the shortcut that
         // the button reproduces.
         insertCharByNameToolTip += 
            " [" + BindingSpec.toString(insertCharByNameUserInputs) + "]";
         
         insertCharByNameButton.setActionCommand("insertCharByName");
         insertCharByNameButton.addActionListener(this);
      }
      insertCharByNameButton.setToolTipText(insertCharByNameToolTip);
      c.gridx = 0;
      c.gridy = 0;
      add(insertCharByNameButton, DialogUtil.px(c));

      Separator sep = new Separator(false, AWTUtil.px(11), true, 0);
      c.gridx++;
      c.fill = GridBagConstraints.VERTICAL;
      c.insets.left = 0;
      add(sep, DialogUtil.px(c));

      rangeCombo = new JComboBox<Range>(RANGES);
      // Only the minimum width is cut to 50. The combo can then shrink in the grid while keeping
      // its preferred height.
      Dimension prefSize = rangeCombo.getPreferredSize();
      prefSize.width = 50;
      rangeCombo.setMinimumSize(prefSize);
      rangeCombo.setEditable(false);
      rangeCombo.setActionCommand("rangeChanged");
      rangeCombo.addActionListener(this);
      c.gridx++;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.weightx = 1.0; 
      add(rangeCombo, DialogUtil.px(c));

      icon = new IconResource(CharacterChooser.class, "changeFont.png");
      MenuIcon menuIcon = new MenuIcon(icon);
      changeFontButton = new JButton(menuIcon);
      changeFontButton.setDisabledIcon(menuIcon);
      DialogUtil.setIconic(changeFontButton);
      changeFontButton.setToolTipText(DialogUtil.dialogTitle(Msg.msg("CC.changeFont")));
      changeFontButton.setActionCommand("changeFont");
      changeFontButton.addActionListener(this);
      c.gridx++;
      c.fill = GridBagConstraints.NONE;
      c.weightx = 0.0;
      c.insets.left = 2;
      c.insets.right = 2;
      add(changeFontButton, DialogUtil.px(c));

      characterTable = new CharacterTable();

      // Passing null installs the default character font.
      setCharacterFont(null);

      // The table, grid and private use area colours are all derived from the panel background, so
      // they follow the look and feel.
      Color background = getBackground();
      Color color = AWTUtil.editHSB(background, -1, 0, 0.05f, true);
      characterTable.setTableColor(color);
      color = AWTUtil.editHSB(background, -1, 0, -0.05f, true);
      characterTable.setGridColor(color);
      color = AWTUtil.editHSB(background, 60, 0.2f, 0.1f, false); // 60deg
      characterTable.setPrivateUseAreaColor(color);

      characterTable.addMouseListener(this);

      scroller = DialogUtil.createScrollPane(characterTable);
      c.gridx = 0;
      c.gridy++;
      c.gridwidth = 4;
      c.fill = GridBagConstraints.BOTH;
      c.weightx = 1.0;
      c.weighty = 1.0; 
      c.insets.bottom = 2;
      add(scroller, DialogUtil.px(c));
   }

   // Static _______________________________________________________________

   private static BindingSpec findDefaultBindingSpec(String commandName)
   {
      // Returns the first editor default spec for the named command that has user inputs. A spec
      // without inputs is skipped, and null means none qualifies.
      for (BindingSpec spec : DefaultBindingSpecs.EDITOR) {
         if (commandName.equals(spec.getCommandName()) &&
             spec.getUserInputs() != null) {
            return spec;
         }
      }
      return null;
   }

   // Public _______________________________________________________________

   public void setDocumentView(DocumentView docView)
   {
      // The button is enabled only if it was wired in the constructor and a view is present. A
      // null view disables it again.
      this.docView = docView;

      if ("insertCharByName".equals(insertCharByNameButton.getActionCommand())) {
         insertCharByNameButton.setEnabled(docView != null);
      } 
   }

   public DocumentView getDocumentView()
   {
      return docView;
   }

   // Place c as close as possible to the beginning of the table.
   public char setFirstDisplayedChar(char c)
   {
      // Chooses the block holding `c`, selects it in the combo and returns its start rather than
      // `c`. The scan takes the last block whose start is at most `c`, so 0x00E9 falls in Latin-1
      // Supplement and 0x0080 is returned. Characters from 0x2700 to 0xDFFF map to Dingbats.
      // Characters from 0xF900 up map to favorites, because the last entry has no following start.
      int nranges = RANGES.length;

      Range range = null;

      if (c >= 0xE000 && c <= 0xF8FF) {
         // Private Use Area =~ favorite characters.
         range = RANGES[nranges - 1];
      }

      if (range == null) {
         for (int i = 0; i < nranges; ++i) {
            Range r1 = RANGES[i];

            Range r2 = null;
            if ((i+1) < nranges) {
               r2 = RANGES[i+1];
            }

            if (c >= r1.start && (r2 == null || c < r2.start)) {
               range = r1;
               break;
            }
         }
      }

      if (range == null) {
         range = RANGES[0];	
      }

      // Besides the event-driven path through `doChangeRange`, the table is also set directly on
      // the next line, so it always ends up showing the block start.
      rangeCombo.setSelectedItem(range); // triggers "actionPerformed"
      showFirstDisplayedChar(range.start);

      return range.start;
   }

   /**
    * Scrolling to the small top-left rectangle brings the scroll pane back to the table's origin
    * after its contents change.
    */
   protected void showFirstDisplayedChar(char c)
   {
      characterTable.setFirstDisplayedChar(c);
      characterTable.scrollRectToVisible(TOP_LEFT_RECT);
   }

   public char getFirstDisplayedChar()
   {
      return characterTable.getFirstDisplayedChar();
   }

   // -----------------------------------------------------------------------

   public JButton getInsertCharByNameButton()
   {
      return insertCharByNameButton;
   }

   public JComboBox<Range> getRangeComboBox()
   {
      return rangeCombo;
   }

   // -----------------------------------------------------------------------

   public CharacterTable getCharacterTable()
   {
      return characterTable;
   }

   public void setCharacterFont(Font font)
   {
      if (font == null) {
         font = getDefaultCharacterFont();
      }

      characterTable.setFont(font);
   }

   public Font getCharacterFont()
   {
      return characterTable.getFont();
   }

   /**
    * Built once and cached, so later changes to the panel font are ignored. The size is the panel
    * font size raised to at least `AWTUtil.px(14)`. For example, a 12-point panel font with
    * `px(14)` giving 14 yields a 14-point Serif font.
    */
   public Font getDefaultCharacterFont()
   {
      if (defaultCharacterFont == null) {
         int size = getFont().getSize();
         // At least 14px.
         int minSize = AWTUtil.px(14);
         if (size < minSize) {
            size = minSize; // at least 14px
         }

         defaultCharacterFont = new Font("Serif", Font.PLAIN, size);
      }
      
      return defaultCharacterFont;
   }

   // -----------------------------------------------------------------------

   public void setFavorites(char[] favorites)
   {
      // Stores the caller's array as is. Later add and remove calls build new arrays, so that
      // array is never modified here.
      this.favorites = favorites;
      characterTable.remapPrivateUseArea(favorites);
   }

   public char[] getFavorites()
   {
      return favorites;
   }

   // -----------------------------------------------------------------------

   public void addCharacterTableListener(CharacterTableListener listener)
   {
      characterTable.addCharacterTableListener(listener);
   }

   public void removeCharacterTableListener(CharacterTableListener listener)
   {
      characterTable.removeCharacterTableListener(listener);
   }

   // ActionListener ________________________________________________________

   public void actionPerformed(ActionEvent e)
   {
      // Dispatches the combo, popup menu and toolbar commands. Each string must match the action
      // command set where its component is created.
      String command = e.getActionCommand();
	
      if ("rangeChanged".equals(command)) {
         rangeChanged();
      } else if ("copyToClipboard".equals(command)) {
         copyToClipboard();
      } else if ("addToFavorites".equals(command)) {
         addToFavorites();
      } else if ("removeFromFavorites".equals(command)) {
         removeFromFavorites();
      } else if ("showFavorites".equals(command)) {
         showFavorites();
      } else if ("changeFont".equals(command)) {
         changeFont();
      } else if ("chooseFont".equals(command)) {
         chooseFont();
      } else if ("resetFont".equals(command)) {
         resetFont();
      } else if ("insertCharByName".equals(command)) {
         insertCharByName();
      } 
   }

   // MouseListener _________________________________________________________

   public void mouseClicked(MouseEvent e) {}

   public void mouseEntered(MouseEvent e) {}
   public void mouseExited(MouseEvent e) {}

   /**
    * Both press and release are checked because platforms differ in which of the two is the popup
    * trigger.
    */
   public void mousePressed(MouseEvent e)
   {
      if (e.isPopupTrigger()) {
         popupMenu(e);
      }
   }
   
   public void mouseReleased(MouseEvent e)
   {
      if (e.isPopupTrigger()) {
         popupMenu(e);
      }
   }

   /**
    * Built lazily once. Its children are 0 copy, 1 separator, 2 add, 3 remove, 4 separator, 5 show
    * favorites, and the `getComponent` indexes below depend on that order. Each time it opens, it
    * saves the character under the pointer and enables items for the current view.
    */
   protected void popupMenu(MouseEvent e)
   {
      if (popupMenu == null) {
         popupMenu = new JPopupMenu();

         JMenuItem menuItem = popupMenu.add(Msg.msg("CC.copyToClipboard"));
         menuItem.addActionListener(this);
         menuItem.setActionCommand("copyToClipboard");
         popupMenu.addSeparator();
            
         menuItem = popupMenu.add(Msg.msg("CC.addToFavorites"));
         menuItem.addActionListener(this);
         menuItem.setActionCommand("addToFavorites");

         menuItem = popupMenu.add(Msg.msg("CC.removeFromFavorites"));
         menuItem.addActionListener(this);
         menuItem.setActionCommand("removeFromFavorites");
         popupMenu.addSeparator();
            
         menuItem = popupMenu.add(Msg.msg("CC.showFavorites"));
         menuItem.addActionListener(this);
         menuItem.setActionCommand("showFavorites");
      }

      pickedChar = characterTable.pickChar(e.getX(), e.getY(), false);

      boolean addToFavoritesEnabled;
      boolean removeFromFavoritesEnabled;
      boolean showFavoritesEnabled;

      char firstChar = characterTable.getFirstDisplayedChar();
      // The table shows favorites when its first character is 0xE000. A cell that holds a favorite
      // is converted to the real character, so copy and remove act on it rather than on its
      // private use code.
      if (firstChar == 0xE000) {// Favorites
         if (characterTable.isMappedChar(pickedChar)) {
            pickedChar = characterTable.getMappedChar(pickedChar);
            addToFavoritesEnabled = false;
            removeFromFavoritesEnabled = true;
         } else {
            addToFavoritesEnabled = true;
            removeFromFavoritesEnabled = false;
         }
         showFavoritesEnabled = false;
      } else {
         addToFavoritesEnabled = true;
         removeFromFavoritesEnabled = false;
         showFavoritesEnabled = true;
      }

      JMenuItem menuItem;
      
      menuItem = (JMenuItem) popupMenu.getComponent(2); // addToFavorites
      menuItem.setEnabled(addToFavoritesEnabled);

      menuItem = (JMenuItem) popupMenu.getComponent(3); // removeFromFavorites
      menuItem.setEnabled(removeFromFavoritesEnabled);
         
      menuItem = (JMenuItem) popupMenu.getComponent(5); // showFavorites
      menuItem.setEnabled(showFavoritesEnabled);

      popupMenu.show(characterTable, e.getX(), e.getY());
   }

   // -----------------------------------------------------------------------

   protected void rangeChanged()
   {
      // A null selection, which happens when the combo has nothing selected, is ignored.
      Range range = (Range) rangeCombo.getSelectedItem();
      if (range != null) {
         doChangeRange(range.start);
      }
   }

   // To be overridden.
   protected void doChangeRange(char firstChar)
   {
      // The default only scrolls the table. An override that skips this call leaves the table
      // where it is.
      showFirstDisplayedChar(firstChar);
   }

   /**
    * Copies the character saved when the popup opened. It goes to the document view's clipboard if
    * a view is set, and to the shared instance otherwise.
    */
   protected void copyToClipboard()
   {
      XMLClipboard clipboard;
      
      if (docView != null) {
         clipboard = docView.getXMLClipboard();
      } else {
         clipboard = XMLClipboard.getSharedInstance();
      }
      
      clipboard.set(Character.toString(pickedChar));
   }

   /**
    * Appends to the end and ignores a character that is already present. Starting from null gives
    * a one-element array, and from {'a','b'} adding 'c' gives {'a','b','c'}.
    */
   protected void addToFavorites()
   {
      if (favorites == null) {
         favorites = new char[] { pickedChar };
      } else {
         if (indexOfFavorite(pickedChar) >= 0) {
            return;
         }

         char[] tmp = new char[favorites.length + 1];
         System.arraycopy(favorites, 0, tmp, 0, favorites.length);
         tmp[favorites.length] = pickedChar;
         favorites = tmp;
      }

      doSetFavorites(favorites);
   }

   /**
    * Linear search returning the first index of `c`, or -1 when the list is null or lacks it.
    */
   private int indexOfFavorite(char c)
   {
      if (favorites != null) {
         for (int i = 0; i < favorites.length; ++i) {
            if (favorites[i] == c) {
               return i;
            }
         }
      }

      return -1;
   }

   // To be overridden.
   protected void doSetFavorites(char[] favorites)
   {
      // The default only re-lays the table's private use area. It is called with the updated
      // array, which may be null.
      characterTable.remapPrivateUseArea(favorites);
   }

   /**
    * Copies around the removed slot. Removing 'b' from {'a','b','c'} copies {'a'}, then moves the
    * 1 element after index 1 into index 1, giving {'a','c'}. Removing the last favorite sets the
    * list to null rather than to an empty array.
    */
   protected void removeFromFavorites()
   {
      int index = indexOfFavorite(pickedChar);
      if (index < 0) {
         return;
      }

      if (favorites.length == 1) {
         favorites = null;
      } else {
         char[] tmp = new char[favorites.length - 1];
         if (index > 0) {
            System.arraycopy(favorites, 0, tmp, 0, index);
         }

         int nextIndex = index + 1;
         int count = favorites.length - nextIndex;
         if (count > 0) {
            System.arraycopy(favorites, nextIndex, tmp, index, count);
         }

         favorites = tmp;
      }

      doSetFavorites(favorites);
   }

   /**
    * U+E000 lies in the private use area, so this selects the favorites entry.
    */
   protected void showFavorites()
   {
      setFirstDisplayedChar('\uE000');
   }

   /**
    * Builds a two-item menu once. "Reset" is enabled only when the current font differs from the
    * default. The menu opens right-aligned under the button: with a 24 px button and a 120 px
    * menu, x is -96.
    */
   protected void changeFont()
   {
      if (changeFontMenu == null) {
         changeFontMenu = new JPopupMenu();
	
         JMenuItem menuItem = changeFontMenu.add(Msg.msg("CC.changeFont"));
         menuItem.addActionListener(this);
         menuItem.setActionCommand("chooseFont");
	
         menuItem = changeFontMenu.add(Msg.msg("CC.resetFont"));
         menuItem.addActionListener(this);
         menuItem.setActionCommand("resetFont");
      }

      boolean enabled = !(getCharacterFont().equals(getDefaultCharacterFont()));

      // Index 1 is the reset item because it was added second.
      JMenuItem menuItem = (JMenuItem) changeFontMenu.getComponent(1); // "resetFont"
      menuItem.setEnabled(enabled);
      
      Dimension menuSize = changeFontMenu.getPreferredSize();
      changeFontMenu.show(changeFontButton, 
                          changeFontButton.getWidth() - menuSize.width, 
                          changeFontButton.getHeight());
   }

   /**
    * A null result from the dialog means it was dismissed, and the font is left unchanged.
    */
   protected void chooseFont()
   {
      String title = DialogUtil.dialogTitle(Msg.msg("CC.changeFont"));
      FontChooserDialog dialog = 
         new FontChooserDialog(this, title, 4, 12, 48);
      Font font = dialog.chooseFont(getCharacterFont());
      if (font == null) {
         return;
      }

      doChooseFont(font);
   }

   /**
    * Hook for subclasses. A null font goes on to `setCharacterFont`, which turns it into the
    * default.
    */
   protected void doChooseFont(Font font)
   {
      setCharacterFont(font);
   }

   protected void resetFont()
   {
      // A null font means the default character font.
      doChooseFont(null);
   }

   /**
    * Does nothing without a document view. It looks for the view binding whose inputs equal,
    * element by element, those taken from the editor default spec. The command runs only if a
    * match is found and `prepareCommand` returns true.
    */
   protected void insertCharByName()
   {
      if (docView != null) {
         Command command = null;
         String parameter = null;

         Binding[] bindings = docView.getBindings();
         for (Binding binding : bindings) {
            UserInput[] userInputs = binding.getUserInputs();
            if (userInputs != null &&
                Arrays.equals(userInputs, insertCharByNameUserInputs)) {
               command = binding.getCommand();
               parameter = binding.getParameter();
               break;
            }
         }

         if (command != null &&
             command.prepareCommand(docView, parameter, -1, -1)) {
            command.executeCommand(docView, parameter, -1, -1);
         }
      }
   }

   /**
    * A combo entry naming a Unicode block and its first character. Entries are compared by
    * identity, since `equals` is not overridden.
    */
   protected static class Range {
      public Range(String name, char start)
      {
         this.name = name;
         this.start = start;
      }

      /**
       * Pads the hexadecimal start to at least four digits. Greek at 0x0370 gives "370", which
       * becomes "0370", so the label reads "Greek", a separator, then "U+0370".
       */
      public String toString()
      {
         StringBuilder b = new StringBuilder(name);
         b.append(" \u2023U+");

         String code = Integer.toString(start, 16).toUpperCase();
         int len = code.length();
         while (len < 4) {
            b.append('0');
            ++len;
         }
         b.append(code.toUpperCase());

         return b.toString();
      }

      // Data ...............................................................

      public String name;
      public char start;
   }

   /**
    * Displays only its name and starts at U+E000, the private use area where the table lays out
    * favorites.
    */
   protected static final class FavoritesRange extends Range {
      public FavoritesRange()
      {
         super(Msg.msg("CC.favorites"), (char) 0xE000);
      }

      public String toString()
      {
         return name;
      }
   }

   /**
    * Must be declared before `RANGES`. Static fields initialize in textual order, so declaring it
    * later would leave a null in the array.
    */
   protected static final Range FAVORITES_RANGE = new FavoritesRange();

   /**
    * Starts must stay in ascending order, because `setFirstDisplayedChar` picks a block by
    * comparing with the next entry's start.
    */
   protected static final Range[] RANGES = {
      new Range("Basic Latin", (char) 0x0000),
      new Range("Latin-1 Supplement", (char) 0x0080),
      new Range("Latin Extended-A", (char) 0x0100),
      new Range("Latin Extended-B", (char) 0x0180),
      new Range("IPA Extensions", (char) 0x0250),
      new Range("Spacing Modifier Letters", (char) 0x02B0),
      new Range("Combining Diacritical Marks", (char) 0x0300),
      new Range("Greek", (char) 0x0370),
      new Range("Cyrillic", (char) 0x0400),
      new Range("Armenian", (char) 0x0530),
      new Range("Hebrew", (char) 0x0590),
      new Range("Arabic", (char) 0x0600),
      new Range("Latin Extended Additional", (char) 0x1E00),
      new Range("Greek Extended", (char) 0x1F00),
      new Range("General Punctuation", (char) 0x2000),
      new Range("Superscripts and Subscripts", (char) 0x2070),
      new Range("Currency Symbols", (char) 0x20A0),
      new Range("Combining Marks for Symbols", (char) 0x20D0),
      new Range("Letterlike Symbols", (char) 0x2100),
      new Range("Number Forms", (char) 0x2150),
      new Range("Arrows", (char) 0x2190),
      new Range("Mathematical Operators", (char) 0x2200),
      new Range("Miscellaneous Technical", (char) 0x2300),
      new Range("Enclosed Alphanumerics", (char) 0x2460),
      new Range("Box Drawing", (char) 0x2500),
      new Range("Block Elements", (char) 0x2580),
      new Range("Geometric Shapes", (char) 0x25A0),
      new Range("Miscellaneous Symbols", (char) 0x2600),
      new Range("Dingbats", (char) 0x2700),
      // Must stay last: setFirstDisplayedChar() relies on it.
      FAVORITES_RANGE
   };

   // 10x10
   private static final Rectangle TOP_LEFT_RECT = new Rectangle(0, 0, 10, 10);

   /**
    * `docView` may be null, and `insertCharByNameUserInputs` is null when no default binding
    * exists. `favorites` is null when the list is empty.
    */
   protected DocumentView docView;
   protected JButton insertCharByNameButton;
   protected UserInput[] insertCharByNameUserInputs;
   protected JComboBox<Range> rangeCombo;
   protected JButton changeFontButton;
   protected Font defaultCharacterFont;
   protected JScrollPane scroller;
   protected CharacterTable characterTable;
   protected char[] favorites;

   /**
    * Both menus are created on first use. `pickedChar` is set each time the table popup opens and
    * is read by its actions.
    */
   protected JPopupMenu popupMenu;
   protected char pickedChar;
   protected JPopupMenu changeFontMenu;
}
