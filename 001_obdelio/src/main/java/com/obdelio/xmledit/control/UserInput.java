/*
 * Represents a key press, a typed character or a mouse action, each with modifier keys, as an
 * interned value. Each static get builds a candidate and returns the instance already stored in a
 * shared map for an equal combination; if there is none, it stores the candidate and returns it,
 * so equal combinations share one object. Three private constructors fill the six fields and set
 * the unused ones to fixed markers (-1, 0, CHAR_UNDEFINED or NOT_A_MOUSE_EVENT), so that equals
 * and hashCode, which compare every field, keep the three kinds apart. toString renders a readable
 * label using text looked up through Msg.msg.
 */
package com.obdelio.xmledit.control;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.HashMap;

/**
  A key or mouse combination.

  Possible key combinations:
  @code
  UserInput.get(KeyEvent.VK_K, InputEvent.CTRL_MASK);
  UserInput.get(KeyEvent.VK_K, InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK);
  UserInput.get(KeyEvent.VK_DELETE, 0);
  @endcode

  Possible mouse combinations:
  @code
  UserInput.get(InputEvent.BUTTON1_MASK, 0,
                MouseEvent.MOUSE_CLICKED, 1);
  UserInput.get(InputEvent.BUTTON1_MASK, InputEvent.CTRL_MASK,
                MouseEvent.MOUSE_CLICKED, 1);
  UserInput.get(InputEvent.BUTTON1_MASK, 0,
                MouseEvent.MOUSE_PRESSED, 1);
  UserInput.get(InputEvent.BUTTON1_MASK, 0,
                MouseEvent.MOUSE_RELEASED, 1);
  UserInput.get(InputEvent.BUTTON1_MASK, InputEvent.CTRL_MASK,
                MouseEvent.MOUSE_DRAGGED);

  UserInput.get(InputEvent.BUTTON2_MASK, 0,
                MouseEvent.MOUSE_CLICKED, 1);
  UserInput.get(InputEvent.BUTTON2_MASK, InputEvent.CTRL_MASK,
                MouseEvent.MOUSE_CLICKED, 1);
  UserInput.get(InputEvent.BUTTON2_MASK, 0,
                MouseEvent.MOUSE_PRESSED, 1);
  UserInput.get(InputEvent.BUTTON2_MASK, 0,
                MouseEvent.MOUSE_RELEASED, 1);
  UserInput.get(InputEvent.BUTTON2_MASK, InputEvent.CTRL_MASK,
                MouseEvent.MOUSE_DRAGGED);
  @endcode
*/
public final
class UserInput
{
   /**
    * Marker stored in mouseEventId by the key-code and character constructors; toString tests for
    * it to choose key rendering over mouse rendering.
    */
   public static final int NOT_A_MOUSE_EVENT = 508;

   /**
    * Sets the click count to 1 for MOUSE_CLICKED and to 0 for any other event id, so a press,
    * release or drag built here never equals one built with an explicit count of 1.
    */
   public static
   UserInput get(int buttons, int modifiers, int mouseEventId)
   {
      return get(buttons, modifiers,
                 mouseEventId,
                 (mouseEventId == MouseEvent.MOUSE_CLICKED) ? 1 : 0);
   }

   public static
   UserInput get(int buttons, int modifiers,
                 int mouseEventId, int mouseClickCount)
   {
      // The candidate doubles as the map key; the lookup and insert run under the map's lock, so
      // two threads asking for the same combination receive one instance.
      UserInput key = new UserInput(buttons, modifiers,
                                    mouseEventId, mouseClickCount);
      synchronized (userInputs) {
         UserInput value = userInputs.get(key);
         if (value == null) {
            value = key;
            userInputs.put(value, value);
         }
         return value;
      }
   }

   private
   UserInput(int buttons, int modifiers,
             int mouseEventId, int mouseClickCount)
   {
      // Keep only button1, button2 and button3 information.
      mouseButton = (buttons & BUTTONS_MASK);

      // Modifier bits outside MODIFIERS_MASK are dropped, so calls differing only in such bits
      // resolve to the same instance.
      this.modifiers = (modifiers & MODIFIERS_MASK);
      this.mouseEventId = mouseEventId;
      this.mouseClickCount = mouseClickCount;
    
      // Key fields get the same markers for every mouse input, so they never affect equality
      // between mouse inputs.
      keyChar = KeyEvent.CHAR_UNDEFINED;
      keyCode = 0;
   }

   public static
   UserInput get(int keyCode, int modifiers)
   {
      // Key-code combination: the mouse fields get -1 or NOT_A_MOUSE_EVENT and keyChar stays
      // CHAR_UNDEFINED, so toString prints the key name for keyCode.
      UserInput key = new UserInput(keyCode, modifiers);
      synchronized (userInputs) {
         UserInput value = userInputs.get(key);
         if (value == null) {
            value = key;
            userInputs.put(value, value);
         }
         return value;
      }
   }

   private
   UserInput(int keyCode, int modifiers)
   {
      this.keyCode = keyCode;

      this.modifiers = (modifiers & MODIFIERS_MASK);

      keyChar = KeyEvent.CHAR_UNDEFINED;

      mouseButton = -1;
      mouseEventId = NOT_A_MOUSE_EVENT;
      mouseClickCount = -1;
   }

   public static
   UserInput get(char keyChar)
   {
      // Typed character: the constructor forces modifiers and keyCode to 0, so no modifier can be
      // attached to a character through this entry point.
      UserInput key = new UserInput(keyChar);
      synchronized (userInputs) {
         UserInput value = userInputs.get(key);
         if (value == null) {
            value = key;
            userInputs.put(value, value);
         }
         return value;
      }
   }

   private
   UserInput(char keyChar)
   {
      this.keyChar = keyChar;

      keyCode = 0;
      modifiers = 0;

      mouseButton = -1;
      mouseEventId = NOT_A_MOUSE_EVENT;
      mouseClickCount = -1;
   }

   private UserInput()
   {}

   // ---

   public int
   getMouseButton()
   {
      return mouseButton;
   }

   public int
   getModifiers()
   {
      return modifiers;
   }

   public int
   getMouseEventId()
   {
      return mouseEventId;
   }

   public int
   getMouseClickCount()
   {
      return mouseClickCount;
   }

   public char
   getKeyChar()
   {
      return keyChar;
   }

   public int
   getKeyCode()
   {
      return keyCode;
   }

   public int
   hashCode()
   {
      // XOR of all six fields; different combinations may collide, which only costs map lookups
      // because equals compares each field.
      return mouseButton ^ keyChar ^ keyCode ^
             modifiers ^ mouseEventId ^ mouseClickCount;
   }

   public boolean
   equals(Object obj)
   {
      if (obj == null || !(obj instanceof UserInput)) {
         return false;
      }

      UserInput ui = (UserInput) obj;
      return (mouseButton == ui.mouseButton &&
              keyChar == ui.keyChar &&
              keyCode == ui.keyCode &&
              modifiers == ui.modifiers &&
              mouseEventId == ui.mouseEventId &&
              mouseClickCount == ui.mouseClickCount);
   }

   public String
   toString()
   {
      StringBuilder sb = new StringBuilder();
      toString(sb);
      return sb.toString();
   }

   public void
   toString(StringBuilder sb)
   {
      // Appends instead of returning so callers can build longer texts in one builder. Example:
      // Ctrl with BUTTON1_MASK, MOUSE_CLICKED and count 2 gives the modifier text, '-', the
      // UI.doubleClick text, a space and the UI.leftButton text.
      if (modifiers != 0) {
         sb.append(KeyEvent.getKeyModifiersText(modifiers));
         sb.append('-');
      }

      if (mouseEventId != NOT_A_MOUSE_EVENT) {
         switch (mouseEventId) {
         case MouseEvent.MOUSE_CLICKED:
            switch (mouseClickCount) {
            case 1:
               sb.append(Msg.msg("UI.click"));
               break;
            case 2:
               sb.append(Msg.msg("UI.doubleClick"));
               break;
            case 3:
               sb.append(Msg.msg("UI.tripleClick"));
               break;
            // Counts other than 1 to 3 are written as the number, '-' and the single-click text,
            // e.g. "4-" followed by the UI.click text.
            default:
               sb.append(mouseClickCount);
               sb.append('-');
               sb.append(Msg.msg("UI.click"));
               break;
            }
            break;

         case MouseEvent.MOUSE_PRESSED:
            sb.append(Msg.msg("UI.press"));
            break;

         case MouseEvent.MOUSE_RELEASED:
            sb.append(Msg.msg("UI.release"));
            break;

         case MouseEvent.MOUSE_DRAGGED:
            sb.append(Msg.msg("UI.drag"));
            break;

         // An unknown event id adds no event text, but the space and the button name below are
         // still appended.
         default:
            break;
         }

         sb.append(' ');

         switch (mouseButton) {
         case InputEvent.BUTTON1_MASK:
            sb.append(Msg.msg("UI.leftButton"));
            break;

         case InputEvent.BUTTON2_MASK:
            sb.append(Msg.msg("UI.middleButton"));
            break;

         case InputEvent.BUTTON3_MASK:
            sb.append(Msg.msg("UI.rightButton"));
            break;

         default:
            break;
         }
      } else if (keyChar != KeyEvent.CHAR_UNDEFINED) {
         // A character input prints the character itself; a key-code input falls through to the
         // key name of keyCode.
         sb.append(keyChar);
      } else {
         sb.append(KeyEvent.getKeyText(keyCode));
      }
   }

   // ---

   private static final HashMap<UserInput, UserInput> userInputs =
      new HashMap<UserInput, UserInput>();

   // ---

   private int mouseButton;
   private char keyChar;
   private int keyCode;
   private int modifiers;
   /**
    * Holds a MouseEvent id for mouse inputs and NOT_A_MOUSE_EVENT for key and character inputs.
    */
   private int mouseEventId;
   /**
    * -1 for key and character inputs.
    */
   private int mouseClickCount;

   /**
    * The mouse constructor keeps only these three button bits from its buttons argument and clears
    * the rest.
    */
   private static final int BUTTONS_MASK =
      InputEvent.BUTTON3_MASK |
      InputEvent.BUTTON2_MASK |
      InputEvent.BUTTON1_MASK;

   /**
    * Modifier bits kept by the mouse and key-code constructors; the character constructor ignores
    * modifiers altogether.
    */
   private static final int MODIFIERS_MASK =
      InputEvent.CTRL_MASK |
      InputEvent.META_MASK |
      InputEvent.ALT_MASK |
      InputEvent.ALT_GRAPH_MASK |
      InputEvent.SHIFT_MASK;
}
