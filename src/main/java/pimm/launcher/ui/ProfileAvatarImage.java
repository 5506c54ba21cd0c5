/*
 * Builds a 64x64 avatar by scaling the 8x8 face region of a skin up eight times and then laying
 * the 8x8 hat region over it. Only 64x32 and 64x64 skins are accepted; null or any other size
 * returns null.
 */
package pimm.launcher.ui;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/** Builds a 64x64 avatar from a skin's face and, where present, its hat layer. */
final class ProfileAvatarImage {
    private ProfileAvatarImage() { }

    static BufferedImage fromSkin(BufferedImage skin) {
        if (skin == null || skin.getWidth() != 64 || skin.getHeight() != 32 && skin.getHeight() != 64) return null;
        BufferedImage face = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = face.createGraphics();
        g.drawImage(skin, 0, 0, 64, 64, 8, 8, 16, 16, null);
        // On a 64x32 skin, the hat is drawn only if some pixel in its area is not fully opaque, so
        // a completely solid hat region is ignored. The scan stops at the first such pixel.
        boolean transparentHat = false;
        for (int y = 8; y < 16 && !transparentHat; y++) {
            for (int x = 40; x < 48; x++) {
                if ((skin.getRGB(x, y) >>> 24) < 255) { transparentHat = true; break; }
            }
        }
        if (skin.getHeight() == 64 || transparentHat) {
            g.drawImage(skin, 0, 0, 64, 64, 40, 8, 48, 16, null);
        }
        g.dispose();
        return face;
    }
}
