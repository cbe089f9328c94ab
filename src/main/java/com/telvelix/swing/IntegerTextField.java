/*
 * A text field that accepts digits only. Typed and pasted text both pass through one filter, and
 * text holding any other character is dropped whole with a beep, leaving the field unchanged.
 */
package com.telvelix.swing;

import java.awt.Toolkit;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * A text field that takes digits only; any other typed or set text is refused with a beep.
 */
public class IntegerTextField extends POSTextField {

	public IntegerTextField() {
		this(0);
	}

	public IntegerTextField(int columns) {
		super(columns);
		((AbstractDocument) getDocument()).setDocumentFilter(new DocumentFilter() {
			@Override
			public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
				// Insertion is a replace of zero characters, so typing and pasting meet the same
				// digit check.
				replace(fb, offset, 0, text, attr);
			}

			@Override
			public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
				// Null text passes, and so does empty text, since allMatch is true on an empty
				// stream, so deletions go through. Character.isDigit also accepts non-ASCII
				// digits.
				if (text != null && !text.chars().allMatch(Character::isDigit)) {
					Toolkit.getDefaultToolkit().beep();
					return;
				}
				fb.replace(offset, length, text, attrs);
			}
		});
	}
}
