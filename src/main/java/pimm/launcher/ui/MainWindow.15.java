/*
 * Builds the launcher's main window: small factories for dark-themed Swing components, native file
 * pickers, and an account panel that logs in or registers a user. The shared state is the volatile
 * `profile` and `token`, which are null while signed out. The virtual-thread executor runs network
 * and texture work and posts results back to the Swing event thread with `invokeLater`. Login
 * takes a generation snapshot under `accountSessionLock` before the request and hands it to
 * `authenticated` afterwards. Every file picker blocks until the dialog closes. A picker returns a
 * normalized absolute path, or null or an empty list when the user cancels.
 */
package pimm.launcher.ui;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicTextAreaUI;
import pimm.launcher.api.AuthenticatedSession;
import pimm.launcher.api.PimmApiClient;
import pimm.launcher.api.Profile;
import pimm.launcher.ui.events.LauncherUiEvent;
import pimm.launcher.ui.events.LauncherUiEventBus;
import pimm.launcher.util.PimmLog;

public final class MainWindow extends JFrame {
    /**
     * Alias for the theme's industrial accent, used as the fill of the primary action buttons.
     */
    private static final Color GOLD = PimmTheme.INDUSTRIAL_ACCENT;

    /**
     * One executor serves the whole window and starts a new virtual thread for each task, so
     * blocking API calls never run on the Swing event thread.
     */
    private final PimmApiClient api; private final PimmLog log; private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor(); private final LauncherUiEventBus uiEvents = new LauncherUiEventBus(); private PimmOverlay activeOverlay;
    /**
     * `profile` and `token` are volatile because background tasks read them, for example through
     * the suppliers given to ProfileTextureLoader, while the event thread replaces them.
     */
    private volatile Profile profile; private final LauncherApprovalNotice approvalNotice = new LauncherApprovalNotice(); private volatile String token;
    /**
     * `authenticate` reads `accountSessionGeneration` under `accountSessionLock` while it checks
     * that no session exists, so the snapshot matches the signed-out state it saw.
     */
    private final Object accountSessionLock = new Object(); private final AtomicLong accountSessionGeneration = new AtomicLong();

    /**
     * Bundles the token, profile and generation of an accepted session. `authenticated` returns
     * null instead when the session is not kept.
     */
    private record AdminActor(String token, Profile profile, long generation) {}

    /**
     * Tracks the viewport width so wrapped text reflows instead of scrolling sideways, but not its
     * height, so tall content scrolls vertically.
     */
    private static class VerticalScrollPanel extends JPanel implements Scrollable {
        VerticalScrollPanel() {}

        @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
        @Override public int getScrollableUnitIncrement(Rectangle visible,int orientation,int direction){return 20;}
        /**
         * One page minus a 40 px overlap, never below 80. A 500 px viewport scrolls 460 px, and a
         * 100 px viewport scrolls 80 px.
         */
        @Override public int getScrollableBlockIncrement(Rectangle visible,int orientation,int direction){return Math.max(80,visible.height-40);}
        @Override public boolean getScrollableTracksViewportWidth(){return true;}
        @Override public boolean getScrollableTracksViewportHeight(){return false;}
    }

    /**
     * Restyles the given combo in place and returns it, so it can wrap a constructor call. It
     * shows at most 8 rows before the popup scrolls.
     */
    private static <T> JComboBox<T> styledCombo(JComboBox<T> combo) {
        combo.setLightWeightPopupEnabled(false); combo.setMaximumRowCount(8);
        // Replaces the look-and-feel UI so the arrow button can be a flat PimmButton of 34×34 with
        // no margin.
        combo.setUI(new javax.swing.plaf.basic.BasicComboBoxUI() {
            @Override protected JButton createArrowButton() {
                PimmButton arrow = new PimmButton("V", new Color(8,22,34), new Color(15,51,63),
                        PimmTheme.ENERGY_ACCENT, new Color(68,184,201,100));
                arrow.setFont(new Font("Segoe UI", Font.BOLD, 9));
                arrow.setBorder(BorderFactory.createEmptyBorder()); arrow.setMargin(new Insets(0,0,0,0));
                arrow.setPreferredSize(new Dimension(34,34)); return arrow;
            }
        });
        combo.setOpaque(true); combo.setBackground(new Color(5,14,24)); combo.setForeground(PimmTheme.TEXT_PRIMARY);
        combo.setFont(PimmTheme.BODY);
        combo.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(79,126,142,125)),
                BorderFactory.createEmptyBorder(1,7,1,2)));
        // `super` must run first: it sets the cell's text and its own colors and border, which the
        // next lines then override for every cell.
        combo.setRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                                    boolean selected, boolean focus) {
                super.getListCellRendererComponent(list,value,index,selected,focus);
                setBackground(selected ? new Color(18,73,87) : new Color(6,16,27));
                setForeground(selected ? Color.WHITE : PimmTheme.TEXT_PRIMARY);
                setBorder(BorderFactory.createEmptyBorder(6,8,6,8)); return this;
            }
        }); return combo;
    }
    /**
     * Left-aligned flow with no gaps, so the children sit edge to edge.
     */
    private static JPanel transparent() { return transparent(new FlowLayout(FlowLayout.LEFT,0,0)); }
    private static JPanel transparent(java.awt.LayoutManager layout) {
        JPanel panel = new JPanel(layout); panel.setOpaque(false); return panel;
    }
    private static JLabel label(String text,Color color,int size,int style){
        JLabel label=new JLabel(text);label.setForeground(color);label.setFont(new Font("Segoe UI",style,size)); return label;
    }
    /**
     * A read-only, non-focusable text area used as a multi-line label that wraps at word
     * boundaries. The basic UI and the zero-alpha background let the parent's painting show
     * through.
     */
    private static JTextArea area(String text,Color color,int size){
        JTextArea area=new JTextArea(text);area.setUI(new javax.swing.plaf.basic.BasicTextAreaUI());area.setEditable(false);area.setFocusable(false);area.setOpaque(false);area.setBackground(new Color(0,0,0,0));area.setLineWrap(true);area.setWrapStyleWord(true);
        area.setForeground(color);area.setFont(new Font("Segoe UI",Font.PLAIN,size));area.setBorder(BorderFactory.createEmptyBorder());return area;
    }
    /**
     * Secondary action button, 46 px high, with the width chosen by the caller.
     */
    private static JButton darkButton(String text,int width){
        JButton b=new PimmButton(text,PimmTheme.SURFACE_PRIMARY,PimmTheme.SURFACE_HOVER,PimmTheme.TEXT_PRIMARY,PimmTheme.BORDER_SUBTLE);
        b.setPreferredSize(new Dimension(width,46));b.setFont(new Font("Segoe UI",Font.BOLD,12));return b;
    }
    /**
     * Same size as `darkButton`, but a 20 pt symbol font suits single glyphs.
     */
    private static JButton lightButton(String text,int width){
        JButton b=new PimmButton(text,PimmTheme.SURFACE_SECONDARY,PimmTheme.SURFACE_HOVER,PimmTheme.TEXT_PRIMARY,PimmTheme.BORDER_SUBTLE);
        b.setPreferredSize(new Dimension(width,46));b.setFont(new Font("Segoe UI Symbol",Font.BOLD,20));return b;
    }
    /**
     * Primary action button, 2 px taller than the others, with dark text on the gold fill.
     */
    private static JButton goldButton(String text,int width){
        JButton b=new PimmButton(text,GOLD,new Color(255,211,87),PimmTheme.BACKGROUND_PRIMARY,new Color(255,225,135));
        b.setPreferredSize(new Dimension(width,48));b.setFont(new Font("Segoe UI",Font.BOLD,17));return b;
    }
    /**
     * Play button, with a fixed height of 76 px.
     */
    private static PimmPlayButton playButton(String text,int width){PimmPlayButton button=new PimmPlayButton(text);button.setPreferredSize(new Dimension(width,76));return button;}
    /**
     * Shows a modal load dialog. Both a name filter (lower-cased with `Locale.ROOT` so `.PNG` also
     * matches) and a `*.png` file pattern are set, since a native dialog may use either one. A
     * null file name means the user cancelled.
     */
    private Path choosePng(String title){FileDialog dialog=new FileDialog(this,title,FileDialog.LOAD);dialog.setFilenameFilter((directory,name)->name.toLowerCase(Locale.ROOT).endsWith(".png"));dialog.setFile("*.png");dialog.setVisible(true);if(dialog.getFile()==null)return null;return Path.of(dialog.getDirectory(),dialog.getFile()).toAbsolutePath().normalize();}
    /**
     * Same flow as `choosePng`, but it accepts the listed raster formats, matched on the
     * lower-cased file name.
     */
    private Path chooseCapeImage(){FileDialog dialog=new FileDialog(this,"Выберите плащ — PNG, JPG, GIF, BMP, TIFF или WebP",FileDialog.LOAD);dialog.setFilenameFilter((directory,name)->{String lower=name.toLowerCase(Locale.ROOT);return lower.endsWith(".png")||lower.endsWith(".jpg")||lower.endsWith(".jpeg")||lower.endsWith(".gif")||lower.endsWith(".bmp")||lower.endsWith(".wbmp")||lower.endsWith(".tif")||lower.endsWith(".tiff")||lower.endsWith(".webp");});dialog.setFile("*.png;*.jpg;*.jpeg;*.gif;*.bmp;*.tif;*.tiff;*.webp");dialog.setVisible(true);if(dialog.getFile()==null)return null;return Path.of(dialog.getDirectory(),dialog.getFile()).toAbsolutePath().normalize();}
    /**
     * Identical to `chooseCapeImage` except for the title, which names 64×32 and 64×64 skin sizes.
     * The dialog does not check dimensions.
     */
    private Path chooseSkinImage(){FileDialog dialog=new FileDialog(this,"Выберите скин 64×32 / 64×64 — PNG, JPG, GIF, BMP, TIFF или WebP",FileDialog.LOAD);dialog.setFilenameFilter((directory,name)->{String lower=name.toLowerCase(Locale.ROOT);return lower.endsWith(".png")||lower.endsWith(".jpg")||lower.endsWith(".jpeg")||lower.endsWith(".gif")||lower.endsWith(".bmp")||lower.endsWith(".wbmp")||lower.endsWith(".tif")||lower.endsWith(".tiff")||lower.endsWith(".webp");});dialog.setFile("*.png;*.jpg;*.jpeg;*.gif;*.bmp;*.tif;*.tiff;*.webp");dialog.setVisible(true);if(dialog.getFile()==null)return null;return Path.of(dialog.getDirectory(),dialog.getFile()).toAbsolutePath().normalize();}
    /**
     * Multi-select variant. Cancel gives an empty immutable list rather than null, and null
     * entries in the selection are skipped.
     */
    private List<Path> choosePngs(String title){FileDialog d=new FileDialog(this,title,FileDialog.LOAD);d.setMultipleMode(true);d.setFilenameFilter((dir,n)->n.toLowerCase(Locale.ROOT).endsWith(".png"));d.setFile("*.png");d.setVisible(true);File[]fs=d.getFiles();if(fs==null||fs.length==0)return List.of();List<Path>r=new ArrayList<>();for(File f:fs)if(f!=null)r.add(f.toPath().toAbsolutePath().normalize());return List.copyOf(r);}
    /**
     * Save dialog pre-filled with a default report name and no filter. It returns the chosen path
     * as is, or null on cancel.
     */
    private Path chooseReportDestination(){FileDialog d=new FileDialog(this,"Сохранить отчёт PIMM и Forge",FileDialog.SAVE);d.setFile("PIMM-Forge-report.txt");d.setVisible(true);if(d.getFile()==null)return null;return Path.of(d.getDirectory(),d.getFile()).toAbsolutePath().normalize();}
    /**
     * `save` picks both the title and the SAVE or LOAD mode. Both modes filter to `.json` and
     * suggest the same file name.
     */
    private Path chooseSettingsBundle(boolean save){FileDialog d=new FileDialog(this,save?"Сохранить настройки PIMM":"Импортировать настройки PIMM",save?FileDialog.SAVE:FileDialog.LOAD);d.setFilenameFilter((dir,n)->n.toLowerCase(Locale.ROOT).endsWith(".json"));d.setFile("PIMM-settings.json");d.setVisible(true);if(d.getFile()==null)return null;return Path.of(d.getDirectory(),d.getFile()).toAbsolutePath().normalize();}

    /**
     * Inner class: it reads and changes the outer window's `profile`, `token` and overlay state
     * directly.
     */
    private final class AccountPanel extends VerticalScrollPanel {
        /**
         * The loader gets suppliers rather than values, so each call sees the profile and token
         * current at that moment. It also gets a callback that posts to the event thread and the
         * outer image reader.
         */
        private final JPanel body=new JPanel(new BorderLayout(16,12)); private final JLabel status=label("",new Color(64,137,99),12,Font.BOLD); private final ProfileTextureLoader textures=new ProfileTextureLoader(executor,SwingUtilities::invokeLater,MainWindow.this::readProfileImage,()->profile,()->token,log::error);
        // Fill the viewport height only for the dashboard or login page, and only when they fit.
        @Override public boolean getScrollableTracksViewportHeight() { return body.getComponentCount()==1&&(body.getComponent(0)instanceof AccountDashboardPanel||"account-login".equals(body.getComponent(0).getName()))&&getParent() instanceof JViewport viewport&&viewport.getHeight()>=getPreferredSize().height; }
        /**
         * Both shorter constructors forward false for the flags they omit.
         */
        AccountPanel() {
            this(false);
        }
        AccountPanel(boolean openSupport) {
            this(openSupport, false);
        }
        /**
         * A bug form takes precedence over the support center, and both need a profile. When
         * signed out, the panel renders the normal view and sets a hint. If both flags are true
         * with no profile, the bug hint wins because it is set last.
         */
        AccountPanel(boolean openSupport, boolean openBug) {
            super(); setLayout(new BorderLayout(0,12)); setOpaque(true);
            setBackground(PimmTheme.BACKGROUND_SECONDARY);
            setBorder(BorderFactory.createEmptyBorder(4,10,10,10)); body.setOpaque(false); add(body,BorderLayout.CENTER);add(status,BorderLayout.SOUTH);
            if (openBug && profile!=null) bugForm(); else if (openSupport&&profile!=null) supportCenter(); else { render(); if(openSupport)status.setText("Войдите в аккаунт PIMM, чтобы создать обращение."); if(openBug)status.setText("Войдите в аккаунт PIMM, чтобы сообщить об ошибке.");}
        }
        /**
         * `body` is swapped while the panel is on screen, so `revalidate` and `repaint` are needed
         * to lay out and draw the new content.
         */
        private void render(){body.removeAll();if(profile==null)loginForm();else profileView();body.revalidate();body.repaint();}

        /**
         * Both fields are fixed at 42 px. The 560×380 form sits centered in a GridBagLayout page.
         * The page name `account-login` is what lets this panel stretch to the viewport height.
         */
        private void loginForm(){
            JTextField user=field("");JPasswordField pass=new JPasswordField();styleField(pass);for(JTextField f:List.of(user,pass))compactHeight(f,42);
            JPanel page=transparent(new GridBagLayout());page.setName("account-login");page.setBorder(BorderFactory.createEmptyBorder(10,18,10,18));
            PimmSurface form=new PimmSurface(PimmSurface.Level.PRIMARY,PimmTheme.ENERGY_ACCENT);form.setName("account-login-form");form.setPreferredSize(new Dimension(560,380));form.setBorder(BorderFactory.createEmptyBorder(24,25,22,25));form.setLayout(new BoxLayout(form,BoxLayout.Y_AXIS));
            JLabel title=label("Войти в аккаунт",PimmTheme.TEXT_PRIMARY,22,Font.BOLD);title.setAlignmentX(Component.LEFT_ALIGNMENT);form.add(title);form.add(Box.createVerticalStrut(5));
            JLabel hint=label("Используйте ник и пароль от сайта PIMM или создайте аккаунт в лаунчере.",PimmTheme.TEXT_SECONDARY,12,Font.PLAIN);hint.setAlignmentX(Component.LEFT_ALIGNMENT);form.add(hint);form.add(Box.createVerticalStrut(15));
            JLabel loginLabel=label("ИГРОВОЙ НИК",PimmTheme.TEXT_SECONDARY,10,Font.BOLD);loginLabel.setAlignmentX(Component.LEFT_ALIGNMENT);form.add(loginLabel);form.add(Box.createVerticalStrut(4));form.add(user);
            form.add(Box.createVerticalStrut(12));JLabel passLabel=label("ПАРОЛЬ",PimmTheme.TEXT_SECONDARY,10,Font.BOLD);passLabel.setAlignmentX(Component.LEFT_ALIGNMENT);form.add(passLabel);form.add(Box.createVerticalStrut(4));form.add(pass);form.add(Box.createVerticalStrut(19));
            JPanel actions=new JPanel(new GridLayout(1,2,8,0));actions.setOpaque(false);actions.setAlignmentX(Component.LEFT_ALIGNMENT);compactHeight(actions,48);JButton login=goldButton("ВОЙТИ",120);JButton register=darkButton("СОЗДАТЬ АККАУНТ",180);
            // Both buttons share one path, and only the register flag differs. The password is
            // copied into a String at click time.
            login.addActionListener(e->authenticate(false,user.getText(),new String(pass.getPassword()),login,register));register.addActionListener(e->authenticate(true,user.getText(),new String(pass.getPassword()),login,register));
            // Vertical glue pushes the approval note to the bottom of the fixed-height form.
            actions.add(login);actions.add(register);form.add(actions);form.add(Box.createVerticalGlue());JLabel approvalNote=label("Для первой игры нужно одобрение администрации.",PimmTheme.TEXT_MUTED,11,Font.PLAIN);approvalNote.setAlignmentX(Component.LEFT_ALIGNMENT);form.add(approvalNote);page.add(form);body.add(page,BorderLayout.CENTER);
        }
        /**
         * The API call runs on the executor, and the result is handled on the event thread. A null
         * actor drops the new session. On success the account button is refreshed, AccountChanged
         * is published, policy, update, notification and settings refreshes run, the approval
         * notice is shown once, and the overlay may close. An IOException raised while keeping the
         * session also drops it and shows its message, and any API failure shows its message.
         */
        private void authenticate(boolean register,String login,String password,JButton...buttons){
            final long expectedGeneration;
            // Refuses to start if a token or profile already exists, since a second login would
            // replace a live session.
            synchronized(accountSessionLock){
                if(token!=null||profile!=null){status.setText("Сеанс уже изменился. Откройте форму входа заново.");return;}
                expectedGeneration=accountSessionGeneration.get();
            }
            // The buttons stay disabled until a failure path turns them back on, which blocks
            // duplicate submissions while the request is in flight.
            for(JButton b:buttons)b.setEnabled(false);status.setText(register?"Создание аккаунта…":"Вход…");
            // A session obtained after the account state changed is not kept and is discarded remotely.
            executor.submit(()->{try{AuthenticatedSession result=register?api.register(login.trim(),password):api.login(login.trim(),password);SwingUtilities.invokeLater(()->{try{AdminActor actor=authenticated(result,expectedGeneration);if(actor==null){discardRemoteSession(result);return;}updateAccountButton();uiEvents.publish(new LauncherUiEvent.AccountChanged(true,actor.profile().gameApproved()));refreshRuntimePolicy();checkLauncherUpdate(false);refreshNotifications();synchronizeAccountSettingsOnLogin(actor);approvalNotice.notifyOnce(MainWindow.this,actor.profile(),MainWindow.this::openApprovalDiscord);finishAuthentication();}catch(IOException persistence){discardRemoteSession(result);for(JButton b:buttons)b.setEnabled(true);status.setForeground(new Color(201,68,68));status.setText(persistence.getMessage());}});}catch(Exception e){SwingUtilities.invokeLater(()->{for(JButton b:buttons)b.setEnabled(true);status.setForeground(new Color(201,68,68));status.setText(e.getMessage());});}});
        }
        /**
         * Closes the active overlay only when this panel sits inside it. A panel embedded
         * elsewhere stays open.
         */
        private void finishAuthentication(){
            if(activeOverlay!=null&&SwingUtilities.isDescendingFrom(this,activeOverlay))closeOverlay();
        }

    }
}
