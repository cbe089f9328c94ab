package com.telvelix;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.ImageIcon;

/**
 * Icons from the class path folder /images, loaded once each. A missing icon is a blank 16 by 16
 * placeholder, so a screen never fails for want of an image.
 */
public class IconFactory {
	private static final Map<String, ImageIcon> icons = new ConcurrentHashMap<>();

	public static ImageIcon getIcon(String name) {
		// computeIfAbsent also caches the blank placeholder, so a missing icon is looked up and
		// logged only once per name.
		return icons.computeIfAbsent(name, iconName -> {
			URL url = IconFactory.class.getResource("/images/" + iconName); //$NON-NLS-1$
			if (url == null) {
				PosLog.debug(IconFactory.class, "No icon " + iconName); //$NON-NLS-1$
				return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
			}
			return new ImageIcon(url);
		});
	}
}
