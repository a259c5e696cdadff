package com.zendeno.frontend;

import com.ejt.framework.gui.commandlink.CommandLinkDialog;
import com.zendeno.config.GlobalConfig;
import com.zendeno.config.notice.NoticeType;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;

/**
 * The profiler's message boxes. The message types are those of JOptionPane: 0 error, 1
 * information, 2 warning. Without a window the messages go to stderr and the first option is
 * taken.
 */
public class MessageDialogs {
    /** The path of the help buttons' icon. */
    public static final String HELP_ICON = "com/zendeno/frontend/images/help.png";
    /** The window icons that the framework's dialogs take. */
    public static final List<Image> ICONS = new ArrayList<>();

    private MessageDialogs() {
    }

    private static boolean isHeadless() {
        return GraphicsEnvironment.isHeadless() || FrontendApplication.getInstance().isHeadless();
    }

    /**
     * Runs later on the event thread.
     */
    public static void runLater(Runnable runnable) {
        EventQueue.invokeLater(runnable);
    }

    public static void invokeLater(Runnable runnable) {
        EventQueue.invokeLater(runnable);
    }

    private static String text(String title, String message) {
        return message == null ? title : title + "\n\n" + message;
    }

    /**
     * @param title the headline, shown above the message
     * @param message the details, or null
     */
    public static void showMessage(Component owner, String title, String message, int type) {
        if (isHeadless()) {
            System.err.println(text(title, message));
            return;
        }
        JOptionPane.showMessageDialog(owner, text(title, message), title, type);
    }

    /**
     * Shows an error or warning from a part that is not the session, such as the IDE link.
     */
    public static void showError(Component owner, String title, String message, int type) {
        showMessage(owner, title, message, type);
    }

    public static void showMessageLater(Component owner, String title, String message, int type) {
        runLater(() -> showMessage(owner, title, message, type));
    }

    /**
     * @return the index of the chosen option, or -1 if the dialog was closed
     */
    public static int showOptions(Component owner, String title, String message, String[] options,
            int type) {
        if (isHeadless()) {
            System.err.println(text(title, message));
            return 0;
        }
        return JOptionPane.showOptionDialog(owner, message, title, JOptionPane.DEFAULT_OPTION, type, null,
                options, options[0]);
    }

    /**
     * @return the result of the chosen command link, or null if the dialog was closed
     */
    public static Object showCommandLinks(Component owner, CommandLinkDialog dialog, boolean cancellable) {
        if (isHeadless()) {
            return dialog.getLinks().stream().filter(l -> l.isDefault()).map(l -> l.getResult()).findFirst()
                    .orElse(null);
        }
        return dialog.show(owner, cancellable);
    }

    /**
     * Shows a notice that the user can turn off with a check box when a notice type is given.
     */
    public static void showNotice(Component owner, String title, String message, int type,
            NoticeType noticeType) {
        if (isHeadless() || noticeType == null) {
            showMessage(owner, title, message, type);
            return;
        }
        JCheckBox doNotShow = new JCheckBox("Do not show this message again");
        JOptionPane.showMessageDialog(owner, new Object[] {text(title, message), doNotShow}, title, type);
        if (doNotShow.isSelected()) {
            GlobalConfig.getInstance().getGeneralSettings().getNotice(noticeType).setShown(false);
            GlobalConfig.getInstance().save();
        }
    }

    public static void showNoticeLater(Component owner, String title, String message, int type,
            NoticeType noticeType) {
        runLater(() -> showNotice(owner, title, message, type, noticeType));
    }

    public static void showOutOfMemoryError() {
        showMessage(null, "Out of memory",
                "The profiler has run out of memory. Please increase its maximum heap size (-Xmx).", 0);
    }

    public static void showOutOfMemoryWarning() {
        showMessage(null, "Low memory",
                "The profiler is low on memory and has stopped the operation. Please increase its maximum heap "
                        + "size (-Xmx).", 2);
    }

    /**
     * An icon of the frontend's image folder.
     */
    public static javax.swing.Icon loadIcon(String name) {
        return com.ejt.framework.gui.GuiUtil.getIcon("com/zendeno/frontend/images/" + name);
    }

    /**
     * A notice without the check box that turns it off.
     */
    public static void showNotice(Component owner, String title, String message, int type) {
        showNotice(owner, title, message, type, null);
    }

    /**
     * Asks whether to go ahead; without a window the first option is taken.
     *
     * @return YES for the first option, CANCEL otherwise
     */
    public static com.ejt.framework.gui.DialogResult askConfirm(Component owner, String title, String message,
            com.ejt.framework.gui.DialogOption proceed, com.ejt.framework.gui.DialogOption cancel, int type) {
        int choice = showOptions(owner, title, message, new String[] {proceed.toString(), cancel.toString()}, type);
        return choice == 0 ? com.ejt.framework.gui.DialogResult.YES : com.ejt.framework.gui.DialogResult.CANCEL;
    }

    /** Names the help page of a dialog; the help viewer that shows it is the maker's and not here. */
    public static void registerHelp(JRootPane rootPane, String helpId) {
        rootPane.putClientProperty("help.id", helpId);
    }

    public static void setRootHelp(JRootPane rootPane, String helpId) {
        registerHelp(rootPane, helpId);
    }

    /** Names the help page of a component, as registerHelp does for a dialog. */
    public static void setComponentHelp(JComponent component, String helpId) {
        component.putClientProperty("help.id", helpId);
    }

    /** The maker's help viewer is not here: the topic asked for goes to stderr. */
    public static void openHelp(String helpId) {
        System.err.println("help: " + helpId);
    }

    /**
     * Asks for one of two choices; closing the dialog gives the default (0 first, 1 second).
     */
    public static <E extends Enum<E>> E showChoiceDialog(Component owner, String title, String message, E firstChoice,
            E secondChoice, int defaultChoice) {
        int choice = showOptions(owner, title, message, new String[] {firstChoice.toString(), secondChoice.toString()},
                JOptionPane.QUESTION_MESSAGE);
        return (choice < 0 ? defaultChoice : choice) == 0 ? firstChoice : secondChoice;
    }
}
