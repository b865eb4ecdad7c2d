package ep;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text field document that takes only digits; text with any other character is not inserted.
 */
public class NumericDocument extends PlainDocument {

    @Override
    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        if (str != null && str.matches("[0-9]*")) {
            super.insertString(offs, str, a);
        }
    }
}
