package com.telvelix.ui.dialog;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Asks for a free-text note; after open, the caller reads it with getNote unless isCanceled.
 */
public class NotesDialog extends OkCancelOptionDialog {
	private final JTextArea taNote = new JTextArea(5, 40);

	public NotesDialog() {
		taNote.setLineWrap(true);
		taNote.setWrapStyleWord(true);
		// The content panel already exists here, because POSDialog's constructor ran initUI before
		// this body.
		getContentPanel().add(new JScrollPane(taNote));
	}

	public String getNote() {
		return taNote.getText();
	}

	@Override
	public void doOk() {
		// Only OK clears canceled; getNote returns the text in either case.
		setCanceled(false);
		dispose();
	}
}
