package com.zendeno.frontend.ui.common.views;

import com.ejt.framework.gui.ApplicationFrame;
import com.ejt.framework.gui.commands.MenuBuilder;
import com.ejt.framework.gui.commands.ToolBarBuilder;
import com.zendeno.config.ViewEvent;
import com.zendeno.frontend.data.sources.DataSource;
import com.zendeno.frontend.ui.common.ViewParent;
import com.zendeno.frontend.views.ResultPanel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A view of the profiler's window. Its content is a set of cards, one shown at a time; the results
 * of analyses made from it open as tabs beside the cards. create() builds it in this order:
 * actions, components, cards, listeners, tool bar and menu.
 *
 * @param <C> the type of the window's controller
 */
public abstract class FrontendView<C> extends JPanel implements PropertyChangeListener {
    public static final String EMPTY_CARD = "empty";
    /** The state in which the view shows its content rather than a notice. */
    public static final String ENABLED_STATE = "enabled";

    private final ViewParent viewParent;
    private final CardLayout cardLayout = new CardLayout();
    private final JPanel cards = new JPanel(cardLayout);
    private final JTabbedPane tabs = new JTabbedPane();
    private final ToolBarBuilder toolBar = new ToolBarBuilder();
    private final MenuBuilder menu = new MenuBuilder();
    private String title;
    private String currentCard = EMPTY_CARD;
    private String contentCard = EMPTY_CARD;
    private String state = ENABLED_STATE;
    private DataSource dataSource;
    private JComponent activeComponent;
    private boolean connected = true;

    protected FrontendView(ViewParent viewParent) {
        super(new BorderLayout());
        this.viewParent = viewParent;
    }

    public void create() {
        createActions();
        createComponents();
        addComponents();
        addListeners();
        fillToolBar(toolBar);
        fillMenu(menu);
        add(toolBar.build(), BorderLayout.NORTH);
        tabs.addTab(title, cards);
        add(tabs, BorderLayout.CENTER);
    }

    public ViewParent getViewParent() {
        return viewParent;
    }

    @SuppressWarnings("unchecked")
    public C getController() {
        return (C)viewParent.getController();
    }

    public ApplicationFrame getFrame() {
        return viewParent.getFrame();
    }

    public Window getOwnerWindow() {
        Window window = SwingUtilities.getWindowAncestor(this);
        return window != null ? window : getFrame();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHelpId() {
        return null;
    }

    protected void createActions() {
    }

    protected void createComponents() {
    }

    protected ContentPanel createEmptyContent() {
        return new ContentPanel();
    }

    protected void addComponents() {
        addCard(createEmptyContent(), EMPTY_CARD);
    }

    protected void addListeners() {
    }

    protected void fillToolBar(ToolBarBuilder toolBar) {
    }

    protected void fillMenu(MenuBuilder menu) {
    }

    protected void addCard(JComponent component, String name) {
        cards.add(component, name);
    }

    protected void showInitialCard() {
        showCard(EMPTY_CARD);
    }

    /** Shows a card; while the view is enabled, it is also the card that it returns to. */
    public void showCard(String name) {
        cardLayout.show(cards, name);
        currentCard = name;
        if (ENABLED_STATE.equals(state)) {
            contentCard = name;
        }
    }

    public String getCurrentCard() {
        return currentCard;
    }

    /** ENABLED_STATE shows the content again; any other state is the name of the card to show. */
    public void setState(String state) {
        this.state = state;
        cardLayout.show(cards, ENABLED_STATE.equals(state) ? contentCard : state);
        currentCard = ENABLED_STATE.equals(state) ? contentCard : state;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public JComponent getActiveComponent() {
        return activeComponent;
    }

    public void setActiveComponent(JComponent activeComponent) {
        this.activeComponent = activeComponent;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Called when the view is shown; a view updates what it left while hidden. */
    public void viewActivated() {
    }

    /** Called when another view is shown. */
    public void deactivate() {
    }

    /** Whether a change of the setting with this key needs the view to be calculated again. */
    public boolean isAffectedBy(String key) {
        return false;
    }

    public void configurationChanged(ViewEvent e) {
    }

    /** Forgets the data of the session: the content card is shown empty again. */
    public void clearData() {
        contentCard = EMPTY_CARD;
        if (ENABLED_STATE.equals(state)) {
            showCard(EMPTY_CARD);
        }
    }

    public void release() {
        dataSource = null;
    }

    public void recordingStateChanged() {
    }

    public void disconnected() {
        connected = false;
    }

    /**
     * Lets the user make the view's content, such as a new graph.
     *
     * @return whether the view handled it
     */
    public boolean performCreate() {
        return false;
    }

    public void setActionsEnabled(boolean affectRunningCommands) {
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
    }

    public void bringToFront() {
        tabs.setSelectedIndex(0);
        Window window = SwingUtilities.getWindowAncestor(this);
        if (window != null) {
            window.toFront();
        }
    }

    /** Makes the content the shown tab before it is updated, so the update is seen. */
    public void beginUpdate() {
        tabs.setSelectedIndex(0);
    }

    public DefaultMutableTreeNode getSelectedNode() {
        return null;
    }

    public void showResult(ResultPanel panel) {
        tabs.addTab(panel.getTitle(), panel);
        tabs.setSelectedComponent(panel);
    }

    public void closeResult(ResultPanel panel) {
        tabs.remove(panel);
    }

    public void restore(DefaultMutableTreeNode node) {
        tabs.setSelectedIndex(0);
    }
}
