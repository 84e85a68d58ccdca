/*
 * Draws an image or one rectangular cell of it. The resource constructor decodes an image once per
 * resource id into a shared static cache and then frees the raw bytes in GameCanvas.resources, so
 * later frames for that id reuse the decoded image. The cell constructor shares its parent's image
 * and records where the cell sits in it; drawing such a frame clips to the cell and shifts the
 * whole image so the cell lands on the target point.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Drawable {
    public Image image;
    public int height;
    public int width;
    private boolean clipped;
    private int offsetX;
    private int offsetY;
    private static Hashtable cache = new Hashtable();

    public Drawable(int resId) {
        Integer key = new Integer(resId);
        this.image = (Image) cache.get(key);
        if (this.image == null) {
            // The image must already be cached or its bytes still present; otherwise image stays
            // null and the size reads below fail.
            byte[] data = GameCanvas.resources[resId];
            if (data != null) {
                this.image = Image.createImage(data, 0, data.length);
                cache.put(key, this.image);
                GameCanvas.freeResource(resId);
            }
        }
        this.width = (short) this.image.getWidth();
        this.height = (short) this.image.getHeight();
        this.clipped = false;
    }

    public Drawable(Drawable parent, int col, int row, int w, int h) {
        this.image = parent.image;
        this.width = w;
        this.height = h;
        // Parent offsets are added, so cells of cells resolve to positions in the full image.
        // Example: parent at (0, 0), col 2, row 1, 16 by 16 gives (32, 16).
        this.offsetX = col * w + parent.offsetX;
        this.offsetY = row * h + parent.offsetY;
        this.clipped = true;
    }

    public void draw(Graphics g, int x, int y) {
        draw(g, x, y, Graphics.LEFT | Graphics.TOP);
    }

    public void draw(Graphics g, int x, int y, int anchor) {
        // Cells apply the anchor themselves because drawImage receives the whole image; clipRect
        // intersects with the caller's clip, which is restored afterwards.
        if (clipped) {
            if ((anchor & Graphics.RIGHT) != 0) {
                x -= this.width;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                x -= this.width >> 1;
            }
            if ((anchor & Graphics.BOTTOM) != 0) {
                y -= this.height;
            } else if ((anchor & Graphics.VCENTER) != 0) {
                y -= this.height >> 1;
            }
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            g.clipRect(x, y, this.width, this.height);
            g.drawImage(this.image, x - this.offsetX, y - this.offsetY, Graphics.LEFT | Graphics.TOP);
            g.setClip(clipX, clipY, clipW, clipH);
        } else {
            g.drawImage(this.image, x, y, anchor);
        }
    }
}
