/*
 * Provides a combo box whose popup is a panel of radio buttons for summation mode and
 * unprofiled-class handling, with the current HotSpotOption as the selected item. Choosing a
 * button makes the popup fire an OPTIONS_PROPERTY change. propertyChange takes that new option as
 * the selection and fires an action event, and setSelectedItem pushes the selection back into the
 * popup's buttons. The same option can also be loaded from properties, written into detail rows
 * and described as command line options, using both the current key and an older fallback key for
 * unprofiled classes.
 */
package com.zendeno.frontend.hotspot;

import com.ejt.framework.gui.RadioButtonGroup;
import com.ejt.framework.gui.SectionLabel;
import com.ejt.framework.gui.UiUtil;
import com.ejt.framework.gui.popup.content.PopupContentPanel;
import com.jidesoft.combobox.ExComboBox;
import com.jidesoft.combobox.PopupPanel;
import com.zendeno.cli.CliOption;
import com.zendeno.core.config.calltree.UnprofiledClassesMode;
import com.zendeno.frontend.common.view.DetailRow;
import com.zendeno.frontend.common.view.OptionValues;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class HotSpotOptionsBox extends ExComboBox implements PropertyChangeListener
{
    /**
     * The popup fires this property name and propertyChange reacts only to it, so both sides must
     * use this constant.
     */
    public static final String OPTIONS_PROPERTY = "hotspotOptions";

    private static final String UNPROFILED_KEY = "unprofiledclasses";

    /**
     * The allowed values are the names of the two unprofiled modes joined by "|".
     */
    private static final CliOption UNPROFILED_OPTION = new CliOption(
        UNPROFILED_KEY,
        UnprofiledClassesMode.SEPARATE.getName() + "|" + UnprofiledClassesMode.ADD_TO_CALLING_CLASS.getName(),
        "Selects if unprofiled classes should be shown separately or be added to the calling class. The default value is to show unprofiled classes " +
        "separately."
    );

    private static final String SUMMATION_KEY = "valuesummation";

    private static final CliOption SUMMATION_OPTION = new CliOption(
        SUMMATION_KEY,
        OptionValues.join(SummationMode.values()),
        "Determines how the times for hot spots are calculated. Defaults to \"self\"."
    );

    /**
     * Key of the older unprofiled-classes setting, read only as a fallback in loadProperties and
     * registered as a hidden option.
     */
    private static final String FILTERED_KEY = "filteredclasses";

    private static final String OPTIONS_NAME = "hotspotOptions";

    /**
     * Fixed at construction and passed into every option this box creates, so all labels use the
     * same time or allocation wording.
     */
    private HotSpotMetric metric;
    /**
     * Null until the popup is first created; set again on each later createPopupComponent call.
     */
    private OptionsPopup popup;

    public HotSpotOptionsBox(HotSpotMetric metric)
    {
        super(0);

        this.metric = metric;

        setType(HotSpotOption.class);
        setSelectedItem(new HotSpotOption(metric));
        setPopupVolatile(true);

        // Sizes the box for the longest option text: TOTAL summation plus ", only profiled", plus
        // " classes" when the metric's singular word is shorter than 10 characters. "time" (4)
        // gets the extra word, while "allocated memory" (16) does not.
        com.ejt.framework.gui.ComboBoxUtil.setPrototypeText(
            this,
            new HotSpotOption(SummationMode.TOTAL, UnprofiledClassesMode.ADD_TO_CALLING_CLASS, metric).toString() +
            (metric.getSingular().length() < 10 ? " classes" : "")
        );
        UiUtil.adjustComboBox(this);

        setStretchToFit(true);

        setName(OPTIONS_NAME);
    }

    /**
     * Ignores null, so the previous option stays selected; getOption and propertyChange depend on
     * the selection never being null.
     */
    public void setSelectedItem(Object anObject)
    {
        if (anObject != null)
        {
            super.setSelectedItem(anObject);
        }
    }

    public HotSpotOption getOption()
    {
        return (HotSpotOption) getSelectedItem();
    }

    /**
     * Builds a new popup each time, registers this box as its listener and loads the current
     * option into its buttons before it is shown.
     */
    public PopupPanel createPopupComponent()
    {
        popup = new OptionsPopup();
        popup.addPropertyChangeListener(this);
        popup.setOption(getOption());

        return popup;
    }

    /**
     * Reacts only when the popup reports an option that differs from the current one. The
     * selection is set without events and one action event is then fired explicitly, and repeated
     * reports of the same option are dropped by the equality check.
     */
    public void propertyChange(PropertyChangeEvent evt)
    {
        super.propertyChange(evt);

        if (evt.getPropertyName().equals(OPTIONS_PROPERTY) && !getSelectedItem().equals(evt.getNewValue()))
        {
            setSelectedItem(evt.getNewValue(), /* fireEvents */ false);
            fireActionEvent();
            repaint();
        }
    }

    /**
     * Any value that is not a HotSpotOption ends in IllegalArgumentException naming its class. A
     * valid option is also pushed into the popup's buttons if a popup exists.
     */
    public void setSelectedItem(Object anObject, boolean fireEvents) throws IllegalArgumentException
    {
        super.setSelectedItem(anObject, fireEvents);

        if (anObject instanceof HotSpotOption)
        {
            if (popup != null)
            {
                popup.setOption((HotSpotOption) anObject);
            }
        }
        else
        {
            throw new IllegalArgumentException(anObject.getClass().getName());
        }
    }

    public void customizeRendererComponent(Component comp, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        super.customizeRendererComponent(comp, value, index, isSelected, cellHasFocus);

        ((JLabel)comp).setBorder(null);
    }

    /**
     * Both names must resolve to modes. If either does not, an error is printed, false is returned
     * and the current selection is left as it was; otherwise a new option with this box's metric
     * is selected.
     */
    public boolean loadProperties(Properties properties)
    {
        String summationName = properties.getProperty(SUMMATION_KEY, /* default */ null);
        SummationMode summation = SummationMode.fromName(summationName);
        if (summation == null)
        {
            System.err.println("Could not find summation mode with name \"" + summationName + "\"");
            return false;
        }

        String unprofiledName = properties.getProperty(UNPROFILED_KEY,
            // falls back to the older "filteredclasses" key
            properties.getProperty(FILTERED_KEY, /* default */ null));
        UnprofiledClassesMode unprofiled = UnprofiledClassesMode.fromName(unprofiledName);
        if (unprofiled == null)
        {
            System.err.println("Could not find unprofiled classes handling type with name \"" + unprofiledName + "\"");
            return false;
        }

        setSelectedItem(new HotSpotOption(summation, unprofiled, metric));

        return true;
    }

    /**
     * Writes the calculation in plural wording and the unprofiled mode's toString as two detail
     * rows.
     */
    public void addDetails(List<DetailRow> detailRows)
    {
        HotSpotOption option = getOption();

        detailRows.add(new DetailRow("Hot spot calculation", option.getSummation().describe(metric.getPlural())));
        detailRows.add(new DetailRow("Unprofiled classes", option.getUnprofiled().toString()));
    }

    /**
     * Uses the singular word, unlike the plural used in the popup labels, toString and the detail
     * rows.
     */
    public String getSummaryText()
    {
        return getOption().getSummation().describe(metric.getSingular());
    }

    /**
     * Adds three options, the last being the older key registered as hidden.
     */
    public void addOptions(List<CliOption> options)
    {
        options.add(UNPROFILED_OPTION);
        options.add(SUMMATION_OPTION);
        // for backwards compatibility:
        options.add(new CliOption(FILTERED_KEY, /* hidden */ true));
    }

    /**
     * Holds the two radio groups for the option's two fields. The groups are created before the
     * layout and listeners that read them.
     */
    private class OptionsPopup extends PopupPanel
    {
        private RadioButtonGroup<SummationMode> summationButtons;
        private RadioButtonGroup<UnprofiledClassesMode> unprofiledButtons;

        public OptionsPopup()
        {
            createGroups();
            buildLayout();
            registerListeners();
        }

        private void createGroups()
        {
            summationButtons = new RadioButtonGroup<SummationMode>(SummationMode.values());
            unprofiledButtons = new RadioButtonGroup<UnprofiledClassesMode>(UnprofiledClassesMode.values());
        }

        private void buildLayout()
        {
            LookAndFeel.installColorsAndFont(this, "TextField.background", "TextField.foreground", "TextField.font");
            setLayout(new BorderLayout());
            add(new OptionsPanel(), BorderLayout.CENTER);
            registerKeyBinding();
        }

        private void registerKeyBinding()
        {
            // Pressing the down arrow anywhere inside the popup moves focus to the SELF summation
            // button.
            registerKeyboardAction(new AbstractAction()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                       JRadioButton button = summationButtons.getButton(SummationMode.SELF);
                       // the popup window has to accept focus before the button can take it
                       SwingUtilities.getWindowAncestor(button).setFocusableWindowState(true);
                       button.requestFocus();
                    }
                }, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
            );
        }

        /**
         * Each button action sets the popup's selected object. Item events fire OPTIONS_PROPERTY
         * only for SELECTED, so the deselection of the previous button adds no second report, and
         * the null old value lets every report through.
         */
        private void registerListeners()
        {
            ActionListener actionListener = new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        setSelectedObject(currentOption());
                    }
                };

            summationButtons.addActionListener(actionListener);
            unprofiledButtons.addActionListener(actionListener);

            ItemListener itemListener = new ItemListener()
                {
                    public void itemStateChanged(ItemEvent evt)
                    {
                        if (evt.getStateChange() == ItemEvent.SELECTED)
                        {
                            firePropertyChange(OPTIONS_PROPERTY, null, currentOption());
                        }
                    }
                };

            summationButtons.addItemListener(itemListener);
            unprofiledButtons.addItemListener(itemListener);
        }

        /**
         * Combines the current selection of both groups with the outer box's metric.
         */
        private HotSpotOption currentOption()
        {
            return new HotSpotOption(summationButtons.getSelectedValue(), unprofiledButtons.getSelectedValue(), metric);
        }

        /**
         * Sets both groups from the option's two fields; the metric is not stored here.
         */
        public void setOption(HotSpotOption option)
        {
            summationButtons.setSelectedValue(option.getSummation());
            unprofiledButtons.setSelectedValue(option.getUnprofiled());
        }

        /**
         * Uses one growing column with wrap, so each title and each button takes its own row, with
         * titles stretched across the width.
         */
        private class OptionsPanel extends PopupContentPanel
        {
            public OptionsPanel()
            {
                if (UiUtil.useTextFieldColors())
                    LookAndFeel.installColorsAndFont(this, "TextField.background", "TextField.foreground", "TextField.font");

                setLayout(new MigLayout("wrap", "[grow]"));

                addTitle("Time calculation:");
                addGroup(summationButtons);
                // label the summation buttons in terms of the metric
                for (JRadioButton button : summationButtons.getButtons())
                {
                    SummationMode summation = (SummationMode) summationButtons.getValue(button);
                    button.setText(summation.describe(metric.getPlural()));
                }

                addTitle("Unprofiled classes:");
                addGroup(unprofiledButtons);
            }

            private void addTitle(String text)
            {
                add(prepare(new SectionLabel(text)), "growx");
            }

            private void addGroup(RadioButtonGroup<?> group)
            {
                for (JRadioButton button : group.getButtons())
                {
                    add(prepare(button));
                }
            }
        }
    }
}
