package com.telvelix.swing;

import javax.swing.JPasswordField;

/**
 * The password field of the POS screens.
 */
public class POSPasswordField extends JPasswordField {
}
