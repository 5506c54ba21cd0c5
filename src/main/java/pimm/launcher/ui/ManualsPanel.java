/*
 * Shows a manual library as a two-pane reader: a searchable chapter tree on the left and the
 * selected page rendered in an embedded JavaFX WebView on the right. Every search edit rebuilds
 * the tree from the library's search result, and this also refreshes the flat page list used by
 * the previous/next buttons and the position label. Selecting a tree leaf is the single path to
 * showing a page, and the paging buttons reuse it by selecting leaves. The Swing side records the
 * permitted page URI and hands loads to the JavaFX thread, where a location listener keeps the
 * browser pinned to files under the library root.
 */
package pimm.launcher.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import pimm.launcher.manuals.ManualLibrary;

/** Встроенная читалка HTML-руководства: навигатор по главам и страница в WebView. */
final class ManualsPanel extends JPanel implements AutoCloseable {
    /**
     * Background of the tree, its viewport and unselected renderer cells.
     */
    private static final Color PAPER = new Color(7, 13, 23);
    private static final Color PAPER_DARK = new Color(0x86, 0x65, 0x35);
    private static final Color INK = PimmTheme.TEXT_PRIMARY;

    private final ManualLibrary library;
    private final JTextField search = new JTextField();
    private final JTree tree = new JTree();
    private final JFXPanel webHost = new JFXPanel();
    private final JLabel pageTitle = new JLabel("Выберите главу");
    private final JLabel position = new JLabel(" ", SwingConstants.CENTER);
    private final JButton previous = navigationButton("←  ПРЕДЫДУЩАЯ");
    private final JButton next = navigationButton("СЛЕДУЮЩАЯ  →");
    /**
     * Pages of the current search result in tree order; prev/next and the "n / total" label index
     * into this list.
     */
    private List<ManualLibrary.Page> visiblePages = List.of();
    /**
     * Page on screen; kept across rebuilds when it is still among the results.
     */
    private ManualLibrary.Page current;
    /**
     * Set once by close; JavaFX-thread tasks check it before loading anything.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Written on the JavaFX thread by createBrowser and null until then, so every load checks it
     * first.
     */
    private volatile WebEngine engine;
    /**
     * Written on the Swing thread by show and rebuild and read on the JavaFX thread; the only URI
     * the browser may stay on, and null disables redirection.
     */
    private volatile URI allowedPage;

    /**
     * Builds the panel without the support button.
     */
    ManualsPanel(ManualLibrary library) {
        this(library, null);
    }

    ManualsPanel(ManualLibrary library, Runnable support) {
        super(new BorderLayout(12, 0));
        this.library = library;
        setOpaque(true); setBackground(PimmTheme.BACKGROUND_SECONDARY);
        setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

        JPanel contents = new PimmSurface(PimmSurface.Level.SECONDARY, PimmTheme.ARCANE_ACCENT).glass(0.08f);
        contents.setLayout(new BorderLayout(0, 12));
        contents.setBorder(BorderFactory.createEmptyBorder(16, 12, 12, 12));
        JLabel heading = new JLabel("  ОГЛАВЛЕНИЕ"); heading.setForeground(PimmTheme.ARCANE_ACCENT);
        heading.setFont(PimmTheme.BODY_MEDIUM.deriveFont(16f));
        contents.add(heading, BorderLayout.NORTH);

        search.setFont(new Font("Segoe UI", Font.PLAIN, 14)); search.setForeground(PimmTheme.TEXT_PRIMARY);
        search.setCaretColor(PimmTheme.ENERGY_ACCENT); search.setBackground(new Color(4, 11, 19));
        search.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(72, 171, 187, 150)),
                BorderFactory.createEmptyBorder(7, 9, 7, 9)));
        search.putClientProperty("JTextField.placeholderText", "Поиск по мануалам");
        JPanel navigation = new JPanel(new BorderLayout(0, 8));
        navigation.setOpaque(false);
        navigation.add(search, BorderLayout.NORTH);
        tree.setRootVisible(false); tree.setShowsRootHandles(true); tree.setRowHeight(38);
        tree.setBackground(PAPER); tree.setForeground(INK);
        tree.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        tree.setCellRenderer(new BookTreeRenderer());
        JScrollPane treeScroll = new JScrollPane(tree);
        treeScroll.setBorder(BorderFactory.createEmptyBorder()); treeScroll.getViewport().setBackground(PAPER);
        treeScroll.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
        navigation.add(treeScroll, BorderLayout.CENTER);
        contents.add(navigation, BorderLayout.CENTER);
        // The help button exists only when a support callback is supplied.
        if (support != null) {
            JButton help = navigationButton("НУЖНА ПОМОЩЬ?");
            help.setToolTipText("Открыть центр поддержки PIMM");
            help.addActionListener(event -> support.run());
            contents.add(help, BorderLayout.SOUTH);
        }

        JPanel page = new PimmSurface(PimmSurface.Level.SECONDARY, PimmTheme.ENERGY_ACCENT).glass(0.08f);
        page.setLayout(new BorderLayout(0, 12));
        page.setBorder(BorderFactory.createEmptyBorder(14, 14, 12, 14));
        pageTitle.setForeground(PimmTheme.TEXT_PRIMARY); pageTitle.setFont(PimmTheme.BODY_MEDIUM.deriveFont(18f));
        pageTitle.setBorder(BorderFactory.createEmptyBorder(2, 2, 10, 2));
        page.add(pageTitle, BorderLayout.NORTH);
        webHost.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(0x97, 0x71, 0x3b)),
                BorderFactory.createEmptyBorder(3, 3, 3, 3)));
        page.add(webHost, BorderLayout.CENTER);

        JPanel paging = new JPanel(new BorderLayout(8, 0)); paging.setOpaque(false);
        position.setFont(PimmTheme.CAPTION); position.setForeground(PimmTheme.TEXT_MUTED);
        paging.add(previous, BorderLayout.WEST); paging.add(position, BorderLayout.CENTER); paging.add(next, BorderLayout.EAST);
        previous.addActionListener(event -> step(-1)); next.addActionListener(event -> step(1));
        page.add(paging, BorderLayout.SOUTH);

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, contents, page);
        split.setBorder(null); split.setOpaque(false); split.setDividerSize(12); split.setResizeWeight(0.26);
        split.setDividerLocation(270); contents.setMinimumSize(new Dimension(185, 240));
        page.setMinimumSize(new Dimension(320, 240));
        add(split, BorderLayout.CENTER);

        // Section nodes are ignored; only page leaves reach show, so both clicks and selectPage go
        // through here.
        tree.addTreeSelectionListener(event -> {
            Object node = tree.getLastSelectedPathComponent();
            if (node instanceof DefaultMutableTreeNode treeNode
                    && treeNode.getUserObject() instanceof ManualLibrary.Page manual) show(manual);
        });
        // Any edit, including clearing the field, rebuilds the tree and re-filters the page list.
        search.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent event){rebuild();}
            @Override public void removeUpdate(DocumentEvent event){rebuild();}
            @Override public void changedUpdate(DocumentEvent event){rebuild();}
        });
        // Ctrl+F переводит фокус в поле поиска.
        getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("control F"), "findManual");
        getActionMap().put("findManual", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent event) {
                search.requestFocusInWindow(); search.selectAll();
            }
        });

        // The JFXPanel field is already constructed, which starts the JavaFX runtime; without
        // implicit exit disabled, that runtime could shut down while the panel is still in use.
        Platform.setImplicitExit(false);
        // The browser is created asynchronously, so the rebuild below may call show before engine
        // exists; createBrowser then loads allowedPage itself.
        Platform.runLater(this::createBrowser);
        rebuild();
    }

    /**
     * Replaces the whole tree model, so earlier selection and expansion are lost and restored
     * below.
     */
    private void rebuild() {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(library.title());
        List<ManualLibrary.Section> sections = library.search(search.getText());
        visiblePages = sections.stream().flatMap(section -> section.pages().stream()).toList();
        for (ManualLibrary.Section section : sections) {
            DefaultMutableTreeNode sectionNode = new DefaultMutableTreeNode(section);
            for (ManualLibrary.Page page : section.pages()) sectionNode.add(new DefaultMutableTreeNode(page));
            root.add(sectionNode);
        }
        tree.setModel(new DefaultTreeModel(root));
        // getRowCount grows as sections expand, so the loop also reaches sections pushed further
        // down.
        for (int row=0; row<tree.getRowCount(); row++) tree.expandRow(row);
        // Example: a query leaving 3 pages without the current one selects the first, showing "1 /
        // 3"; with no results, allowedPage is cleared so the location listener stops redirecting
        // and the blank page sticks.
        if (!visiblePages.isEmpty()) selectPage(visiblePages.contains(current) ? current : visiblePages.getFirst());
        else { current=null; allowedPage=null; pageTitle.setText("По вашему запросу ничего не найдено"); previous.setEnabled(false); next.setEnabled(false); position.setText("0 / 0"); Platform.runLater(() -> { if (engine!=null && !closed.get()) engine.load("about:blank"); }); }
    }

    /**
     * Runs on the JavaFX thread and does nothing if the panel closed first.
     */
    private void createBrowser() {
        if (closed.get()) return;
        WebView browser = new WebView(); browser.setContextMenuEnabled(false); engine = browser.getEngine();
        // A missing stylesheet is ignored and pages render with WebView defaults.
        try { engine.setUserStyleSheetLocation(PimmAssets.required("/pimm/manuals-theme.css").toExternalForm()); } catch (IOException ignored) {}
        // A failed load only changes the title, updated on the Swing thread.
        engine.getLoadWorker().stateProperty().addListener((observable, oldState, state) -> {
            if (state == Worker.State.FAILED) SwingUtilities.invokeLater(() -> pageTitle.setText("Не удалось открыть страницу"));
        });
        // Any navigation away from the allowed page is sent back to it unless the target is a file
        // URI whose normalized path lies under library.root(). Example: a link to an https page
        // fails the scheme test, and a "../" link leaving the root fails startsWith; both reload
        // allowed. about:blank passes so rebuild and close can blank the view. An anchor or query
        // is left out of the path check, so "page.html#section" stays where it jumped.
        engine.locationProperty().addListener((observable, oldLocation, location) -> {
            URI allowed = allowedPage;
            if (closed.get() || allowed == null || location == null || location.equals("about:blank")) return;
            try {
                URI requested = URI.create(location);
                if (!"file".equalsIgnoreCase(requested.getScheme())
                        || !Path.of(URI.create("file:" + requested.getRawPath())).normalize().startsWith(library.root())) Platform.runLater(() -> engine.load(allowed.toString()));
            } catch (RuntimeException ignored) { Platform.runLater(() -> engine.load(allowed.toString())); }
        });
        StackPane readingArea = new StackPane(browser);
        readingArea.setStyle("-fx-background-color: #0a1421;"); webHost.setScene(new Scene(readingArea));
        // Catches up on a page chosen before the browser existed.
        URI chosen = allowedPage; if (chosen != null) engine.load(chosen.toString());
    }

    /**
     * Section title comes from the full library rather than the search result, and is empty if no
     * section holds the page. Example: index 0 of 5 gives "1 / 5" with previous disabled; a page
     * not in visiblePages gives index -1, "0 / n" and both buttons disabled.
     */
    private void show(ManualLibrary.Page page) {
        current = page;
        String section = library.sections().stream().filter(item -> item.pages().contains(page))
                .map(ManualLibrary.Section::title).findFirst().orElse("");
        pageTitle.setText(section + "  /  " + page.title());
        int index = visiblePages.indexOf(page); previous.setEnabled(index > 0); next.setEnabled(index >= 0 && index+1 < visiblePages.size());
        position.setText((index+1) + " / " + visiblePages.size()); allowedPage = page.file().toUri();
        // The lambda reads allowedPage when it runs, so rapid selections load only the latest
        // page.
        Platform.runLater(() -> { URI target = allowedPage; if (engine!=null && !closed.get() && target!=null) engine.load(target.toString()); });
    }
    /**
     * Out-of-range steps are ignored; with current absent, indexOf returns -1, so a forward step
     * lands on index 0.
     */
    private void step(int direction) {
        int index = visiblePages.indexOf(current)+direction;
        if (index>=0 && index<visiblePages.size()) selectPage(visiblePages.get(index));
    }
    /**
     * Selecting the matching node fires the tree listener, which calls show; if no node holds the
     * page, nothing changes.
     */
    private void selectPage(ManualLibrary.Page page) {
        DefaultMutableTreeNode root=(DefaultMutableTreeNode) tree.getModel().getRoot();
        var nodes=root.depthFirstEnumeration();
        while(nodes.hasMoreElements()){ DefaultMutableTreeNode node=(DefaultMutableTreeNode)nodes.nextElement(); if(page.equals(node.getUserObject())){ TreePath path=new TreePath(node.getPath()); tree.setSelectionPath(path); tree.scrollPathToVisible(path); return; } }
    }

    /**
     * Shared style for paging and help buttons.
     */
    private static JButton navigationButton(String title) { JButton button=new PimmButton(title, new Color(10, 21, 32), new Color(29, 32, 52), PimmTheme.TEXT_PRIMARY, PimmTheme.BORDER_SUBTLE); button.setFont(PimmTheme.BUTTON.deriveFont(10f)); button.setPreferredSize(new Dimension(145, 42)); return button; }
    /**
     * Setting the flag first stops pending loads and redirects; the engine is then blanked on the
     * JavaFX thread.
     */
    @Override public void close() { closed.set(true); Platform.runLater(() -> { if (engine!=null) engine.load("about:blank"); }); }

    /**
     * Draws pages as indented bulleted leaves and sections as plain larger labels, all without
     * icons.
     */
    private static final class BookTreeRenderer extends DefaultTreeCellRenderer {
        @Override public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            Component component=super.getTreeCellRendererComponent(tree,value,selected,expanded,leaf,row,hasFocus);
            // Icons are cleared on every call because the renderer instance is reused for each
            // cell.
            setIcon(null); setOpenIcon(null); setClosedIcon(null); setLeafIcon(null); setBorder(BorderFactory.createEmptyBorder(2, leaf?12:4, 2, 4));
            setFont(PimmTheme.BODY_MEDIUM.deriveFont(leaf?13f:14f));
            setText(leaf ? "•  "+getText() : getText());
            setForeground(selected ? Color.WHITE : INK); setBackgroundSelectionColor(new Color(24, 91, 107));
            setBackgroundNonSelectionColor(PAPER); return component;
        }
    }
}
