/*
 * Loads skin and cape images on the background executor and hands the results to the ui consumer,
 * discarding any that have gone stale. load() stamps the preview with a fresh token and starts two
 * independent jobs. On the UI side, each job checks that the token, the session, the username and
 * that part's URL still match before touching the preview. A newer load or a profile or session
 * change therefore silently drops older results.
 */
package pimm.launcher.ui;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import pimm.launcher.api.Profile;

/** Loads skin and cape in the background and applies only results for the still-current profile and session. */
final class ProfileTextureLoader {
    /**
     * The reader may return null for data it cannot decode, or throw.
     */
    interface ImageReader { BufferedImage read(String url) throws Exception; }

    private final Executor background;
    private final Consumer<Runnable> ui;
    private final ImageReader images;
    private final Supplier<Profile> profile;
    private final Supplier<String> session;
    private final BiConsumer<String, Exception> errors;

    ProfileTextureLoader(Executor background, Consumer<Runnable> ui, ImageReader images,
                         Supplier<Profile> profile, Supplier<String> session,
                         BiConsumer<String, Exception> errors) {
        this.background = background;
        this.ui = ui;
        this.images = images;
        this.profile = profile;
        this.session = session;
        this.errors = errors;
    }

    void load(SkinPreviewPanel preview) {
        Profile expected = profile.get();
        // With no profile, nothing is loaded and the preview status is left unchanged.
        if (expected == null) return;
        String expectedSession = session.get();
        // The token is compared by identity. The next load replaces it on the preview, so
        // callbacks from older requests fail the check.
        Object request = new Object();
        preview.putClientProperty(ProfileTextureLoader.class, request);
        preview.textureStatus("Загрузка скина…");
        loadPart(preview, request, expected, expectedSession, false);
        // Skin and cape load independently, and either may finish first.
        loadPart(preview, request, expected, expectedSession, true);
    }

    private void loadPart(SkinPreviewPanel preview, Object request, Profile expected,
                          String expectedSession, boolean cape) {
        background.execute(() -> {
            try {
                String path = cape ? expected.capeUrl() : expected.skinUrl();
                // A null or blank URL skips reading and yields a null image. For the skin this
                // shows the upload prompt. A non-blank URL that decodes to null is turned into an
                // exception and reported as a failure.
                BufferedImage image = path == null || path.isBlank() ? null : images.read(path);
                if (image == null && path != null && !path.isBlank()) {
                    throw new IOException("Изображение не распознано");
                }
                ui.accept(() -> {
                    if (!current(preview, request, expected, expectedSession, cape)) return;
                    if (cape) preview.cape(image);
                    else {
                        preview.skin(image);
                        preview.textureStatus(image == null ? "Загрузите свой скин" : "");
                    }
                });
            } catch (Exception failure) {
                ui.accept(() -> {
                    if (!current(preview, request, expected, expectedSession, cape)) return;
                    // Failures are reported only while the request is still current. A cape
                    // failure is only reported, while a skin failure also updates the status text.
                    errors.accept(cape ? "Не удалось загрузить плащ" : "Не удалось загрузить скин", failure);
                    if (!cape) preview.textureStatus("Не удалось загрузить скин");
                });
            }
        });
    }

    private boolean current(SkinPreviewPanel preview, Object request, Profile expected,
                            String expectedSession, boolean cape) {
        Profile current = profile.get();
        // Only the URL of the part being applied is compared, so a change to the cape URL does not
        // discard a skin result, and the reverse holds too.
        return preview.getClientProperty(ProfileTextureLoader.class) == request
                && current != null
                && Objects.equals(expectedSession, session.get())
                && Objects.equals(expected.username(), current.username())
                && Objects.equals(cape ? expected.capeUrl() : expected.skinUrl(),
                cape ? current.capeUrl() : current.skinUrl());
    }
}
