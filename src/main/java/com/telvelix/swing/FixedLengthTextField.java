package com.telvelix.swing;

import java.awt.Toolkit;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * A text field holding at most setLength characters; longer typed or set text is cut at the limit.
 * Without setLength the length is not limited.
 */
public class FixedLengthTextField extends POSTextField {
	/**
	 * Integer.MAX_VALUE means no limit until setLength is called.
	 */
	private int length = Integer.MAX_VALUE;

	public FixedLengthTextField() {
		((AbstractDocument) getDocument()).setDocumentFilter(new DocumentFilter() {
			@Override
			public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
				// Typing goes through replace, so the limit covers inserts too.
				replace(fb, offset, 0, text, attr);
			}

			@Override
			public void replace(FilterBypass fb, int offset, int removed, String text, AttributeSet attrs) throws BadLocationException {
				// Room left once the replaced text is gone: limit 10, 8 characters with 2 selected
				// gives room 4.
				int room = length - (fb.getDocument().getLength() - removed);
				if (text != null && text.length() > room) {
					Toolkit.getDefaultToolkit().beep();
					// A negative room, as after lowering the limit below the current text, inserts
					// nothing.
					text = text.substring(0, Math.max(room, 0));
				}
				fb.replace(offset, removed, text, attrs);
			}
		});
	}

	public void setLength(int length) {
		// A new limit does not cut text already in the field.
		this.length = length;
	}
}
