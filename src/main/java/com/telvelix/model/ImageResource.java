package com.telvelix.model;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;

import com.telvelix.PosLog;

/**
 * A stored picture (PNG or JPEG bytes), such as the pad image printed behind receipts.
 */
@Entity
public class ImageResource {
	@Id
	private String id;
	@Lob
	private byte[] imageData;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public byte[] getImageData() {
		return imageData;
	}

	public void setImageData(byte[] imageData) {
		this.imageData = imageData;
	}

	/**
	 * The decoded picture, or null when there are no bytes or they are no readable image.
	 */
	public BufferedImage getImage() {
		if (imageData == null) {
			return null;
		}
		try {
			// ImageIO.read gives null, not an exception, for bytes no installed reader recognises.
			return ImageIO.read(new ByteArrayInputStream(imageData));
		} catch (IOException e) {
			// Read failures are logged and turned into null, so callers need only test for null.
			PosLog.error(ImageResource.class, e);
			return null;
		}
	}
}
