/*
 * Stand-in for android-gif-drawable's GifDrawable, whose Android native decoder does not load on
 * the JVM: decodes the GIF's frames with the JDK's javax.imageio GIF reader, composes each frame
 * over the ones before it as the GIF's disposal methods say, and hands frames out as Bitmaps.
 */
package pl.droidsonroids.gif;

import android.graphics.Bitmap;

import org.w3c.dom.Node;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

/**
 * The library's GifDrawable extends Drawable and plays itself as an animation, but this stub is a
 * plain class that draws nothing and only builds and returns a frame when asked for it.
 */
public class GifDrawable {

    private final ImageInputStream input;
    private final ImageReader reader;
    private final int numberOfFrames;
    private final BufferedImage canvas;
    /** index of the frame that canvas shows, -1 before the first */
    private int composedFrame = -1;
    /** canvas before the composed frame was drawn, when that frame asks for it back */
    private BufferedImage previous;

    public GifDrawable(File file) throws IOException {
        input = ImageIO.createImageInputStream(file);
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
        if (input == null || !readers.hasNext()) throw new IOException("cannot read " + file);
        reader = readers.next();
        reader.setInput(input, false);
        try {
            numberOfFrames = reader.getNumImages(true);
            int width = 0, height = 0;
            Node screen = child(reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"),
                    "LogicalScreenDescriptor");
            if (screen != null) {
                width = Integer.parseInt(attribute(screen, "logicalScreenWidth"));
                height = Integer.parseInt(attribute(screen, "logicalScreenHeight"));
            }
            if (width <= 0 || height <= 0) {
                width = reader.getWidth(0);
                height = reader.getHeight(0);
            }
            canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        } catch (RuntimeException e) {
            throw new IOException("not a readable GIF: " + file, e);
        }
        if (numberOfFrames < 1) throw new IOException("no frames in " + file);
    }

    public int getNumberOfFrames() {
        return numberOfFrames;
    }

    /** The frame at frameIndex as shown on screen (indices past the last frame give the last one). */
    public Bitmap seekToFrameAndGet(int frameIndex) {
        int target = Math.max(0, Math.min(frameIndex, numberOfFrames - 1));
        try {
            if (target < composedFrame) {
                clear(canvas, 0, 0, canvas.getWidth(), canvas.getHeight());
                composedFrame = -1;
                previous = null;
            }
            while (composedFrame < target) composeNext();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        int w = canvas.getWidth(), h = canvas.getHeight();
        int[] pixels = canvas.getRGB(0, 0, w, h, null, 0, w);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    public void recycle() {
        reader.dispose();
        try {
            input.close();
        } catch (IOException ignored) {
        }
    }

    private void composeNext() throws IOException {
        if (composedFrame >= 0) {
            Node last = reader.getImageMetadata(composedFrame).getAsTree("javax_imageio_gif_image_1.0");
            String disposal = attribute(child(last, "GraphicControlExtension"), "disposalMethod");
            if ("restoreToBackgroundColor".equals(disposal)) {
                Node d = child(last, "ImageDescriptor");
                clear(canvas, number(d, "imageLeftPosition"), number(d, "imageTopPosition"),
                        number(d, "imageWidth"), number(d, "imageHeight"));
            } else if ("restoreToPrevious".equals(disposal) && previous != null) {
                clear(canvas, 0, 0, canvas.getWidth(), canvas.getHeight());
                draw(previous, 0, 0);
            }
        }
        int next = composedFrame + 1;
        Node meta = reader.getImageMetadata(next).getAsTree("javax_imageio_gif_image_1.0");
        if ("restoreToPrevious".equals(attribute(child(meta, "GraphicControlExtension"), "disposalMethod"))) {
            previous = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_ARGB);
            previous.getGraphics().drawImage(canvas, 0, 0, null);
        }
        Node d = child(meta, "ImageDescriptor");
        draw(reader.read(next), number(d, "imageLeftPosition"), number(d, "imageTopPosition"));
        composedFrame = next;
    }

    private void draw(BufferedImage image, int x, int y) {
        Graphics2D g = canvas.createGraphics();
        g.drawImage(image, x, y, null);
        g.dispose();
    }

    private static void clear(BufferedImage image, int x, int y, int w, int h) {
        Graphics2D g = image.createGraphics();
        g.setComposite(AlphaComposite.Clear);
        g.fillRect(x, y, w, h);
        g.dispose();
    }

    private static Node child(Node parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (name.equals(n.getNodeName())) return n;
        }
        return null;
    }

    private static String attribute(Node node, String name) {
        return node == null ? null : ((IIOMetadataNode) node).getAttribute(name);
    }

    private static int number(Node node, String name) {
        String value = attribute(node, name);
        return value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
    }
}
