/*
 * Turns serialized element bytes back into word items, and hands out shared space and break-line
 * instances. Every record starts with a two-byte type code, and each type then reads its own
 * layout of length-prefixed blocks. Handwriting records are scaled to the requested height, and
 * their smoothed strokes are recorded into one Picture, which is wrapped in a span at NORMAL
 * priority or above. Image file names must pass isRelativeInside before they are resolved under
 * the data directory.
 */
package com.quadavex.notebook.handwrite.element;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;
import android.text.SpannableString;

import com.quadavex.notebook.AnotherWriter;
import com.quadavex.notebook.StorageDirs;
import com.quadavex.notebook.handwrite.render.RenderThread.Priority;
import com.quadavex.notebook.handwrite.render.BaseRenderer.Mode;
import com.quadavex.notebook.handwrite.export.PathBuilder;
import com.quadavex.notebook.handwrite.export.HandwriteFiles;
import com.quadavex.notebook.handwrite.io.FloatBuffers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class ElementFactory {
	private static WordItem spaceInstance;
	private static WordItem breakLineInstance;

	/**
	 * Get shared element of the given type
	 */
	public static final WordItem getSharedElement(ElementType type) {
		// Each shared instance is created on first request and reused afterwards; types other than
		// BREAKLINE and SPACE get null.
		switch (type) {
		case BREAKLINE:
			if (breakLineInstance == null) {
				breakLineInstance = new BreakLineWord();
			}
			return breakLineInstance;
		case SPACE:
			if (spaceInstance == null) {
				spaceInstance = new SpaceElement();
			}
			return spaceInstance;
		}
		return null;
	}

	/**
	 * Check that a stored file name is relative and does not leave its base folder
	 */
	private static boolean isRelativeInside(String fileName) {
		// Absolute forms are rejected first: a leading slash or backslash, or a drive letter such
		// as C: at index 1.
		if (fileName.startsWith("/") || fileName.startsWith("\\")
				|| (fileName.length() > 1 && fileName.charAt(1) == ':')) {
			return false;
		}
		// Splitting on both separators catches any .. segment, so a/../b fails while a/b.png
		// passes.
		for (String part : fileName.split("[/\\\\]")) {
			if (part.equals("..")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Decode element get from storage
	 * @param data	Element data
	 * @param priority	Rendering priority
	 * @param height	Target height, scaling is skipped when not positive
	 */
	public static WordItem decodeElement(byte[] data, Priority priority, Float height) {
		WordItem word = null;
		Matrix matrix = new Matrix();
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.clear();
		byte[] codes = new byte[2];
		buffer.get(codes);
		String code = new String(codes);

		ElementType type = ElementType.fromCode(code);
		switch (type) {
		case HANDWRITEWORD_A4:
			word = new HandwriteWordA4();
			// The A4 to A6 payloads are an int byte count followed by that many bytes, handed
			// whole to the item's loader.
			byte[] fileData = new byte[buffer.getInt()];
			buffer.get(fileData);
			((HandwriteWordA4) word).loadFromBytes(fileData, height);
			break;
		case HANDWRITEWORD_A5:
			word = new HandwriteWordA5();
			fileData = new byte[buffer.getInt()];
			buffer.get(fileData);
			((HandwriteWordA5) word).loadFromBytes(fileData);
			break;
		case HANDWRITEWORD_A6:
			word = new HandwriteWordA6();
			fileData = new byte[buffer.getInt()];
			buffer.get(fileData);
			((HandwriteWordA6) word).loadFromBytes(fileData);
			break;
		case PIC_WORD:
			word = new ImageWord();
			byte[] path = new byte[buffer.getInt()];
			buffer.get(path);
			//format: width, height, name length + name
			ImageWord image = (ImageWord) word;
			ByteBuffer imageBuffer = ByteBuffer.wrap(path);
			image.imageWidth = imageBuffer.getInt();
			image.imageHeight = imageBuffer.getInt();
			byte[] name = new byte[imageBuffer.getInt()];
			imageBuffer.get(name);
			image.imagePath = new String(name);
			// A name that is absolute or contains a .. segment stops decoding with an exception
			// before any file is built.
			if (!isRelativeInside(image.imagePath)) {
				throw new IllegalArgumentException("Invalid image file name");
			}
			image.imageFile = StorageDirs.buildFile(StorageDirs.getDataDir(), image.imagePath);
			image.computeSize(image.imageWidth);
			break;
		case HANDWRITEWORD:
			//First 4 bytes store color int
			int color = buffer.getInt();
			//Second 8 bytes store width and height int(Original)
			int originW = buffer.getInt();
			int originH = buffer.getInt();
			word = new HandwriteWord(color);
			// A non-positive height keeps the original size; otherwise both sides scale by height
			// / originH, e.g. height 40 with originW 120 and originH 80 gives scale 0.5 and a 60
			// by 40 picture.
			float scale = height > 0 ? height / originH : 1;
			int width = Float.valueOf(originW * scale).intValue();
			int scaledHeight = Float.valueOf(originH * scale).intValue();

			Picture picture = new Picture();
			Canvas canvas = picture.beginRecording(width, scaledHeight);

			//Init paint
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStrokeWidth(AnotherWriter.defaultUnit);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(color);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeJoin(Paint.Join.ROUND);

			List<float[]> strokes = new ArrayList<float[]>();
			matrix.reset();
			matrix.setScale(scale, scale);

			Path sk = new Path();
			while (buffer.position() < buffer.capacity()) {
				//format: floats length + content
				int len = buffer.getInt();
				// A count above 50,000,000 is not allocated; the position jumps past that many
				// bytes and reading continues with the next stroke.
				if (len > 50000000) {
					//exclude content too large
					buffer.position(buffer.position() + len);
					continue;
				}
				byte[] bytes = new byte[len];
				buffer.get(bytes);
				float[] floats = FloatBuffers.toFloats(bytes);
				float[] dst = new float[floats.length];
				// Only the drawn copy is scaled; the unscaled points are what is stored in
				// strokes.
				matrix.mapPoints(dst, floats);
				Path smoothPath = PathBuilder.buildSmoothPath(dst);
				sk.addPath(smoothPath);
				strokes.add(floats);
			}
			canvas.drawPath(sk, paint);

			//End recording
			picture.endRecording();

			//Set properties back
			((HandwriteWord) word).strokes = strokes;
			((HandwriteWord) word).picture = picture;
			((HandwriteWord) word).width = width;
			((HandwriteWord) word).height = scaledHeight;
			((HandwriteWord) word).offsetX = originW;
			((HandwriteWord) word).offsetY = originH;

			// Below NORMAL priority no span is built and text stays unset, though the picture is
			// still kept.
			if (priority.value >= Priority.NORMAL.value) {
				//create new span for rendering
				PictureDrawable drawable = new PictureDrawable(picture);
				drawable.setBounds(0, 0, width, scaledHeight);
				SpannableString span = HandwriteFiles.createSpan(
						Mode.FIT, drawable, null);
				((HandwriteWord) word).text = span;
			}
			break;
		case TEXTWORD:
			// Text records carry no length prefix: everything after the two-byte code is the text,
			// decoded with the platform charset.
			word = new TextWord(new String(data, codes.length, data.length - codes.length));
			break;
		case SPACE:
			word = new SpaceElement();
			break;
		case BREAKLINE:
			word = new BreakLineWord();
			break;
		}

		return word;
	}
}
