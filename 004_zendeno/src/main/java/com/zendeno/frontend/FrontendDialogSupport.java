/*
 * Adapts the framework's DialogSupport hooks to this frontend. Choice and message dialogs, help
 * buttons, help wiring, window icons and opening help pages all forward to MessageDialogs. The
 * product name and the help resource path are fixed strings.
 */
package com.zendeno.frontend;

import com.ejt.framework.DialogSupport;
import com.ejt.framework.gui.GuiUtil;

import java.awt.Component;
import java.awt.Image;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JRootPane;

public class FrontendDialogSupport extends DialogSupport
{
   @Override
   public <E extends Enum<E>> E showChoiceDialog(Component parent, String title, String message, E firstChoice, E secondChoice, int defaultChoice)
   {
      return MessageDialogs.showChoiceDialog(parent, title, message, firstChoice, secondChoice, defaultChoice);
   }

   @Override
   public void showMessageDialog(Component component, String title, String message, int messageType)
   {
      MessageDialogs.showMessage(component, title, message, messageType);
   }

   @Override
   public JButton createHelpButton(String helpId)
   {
      // The help button gets the shared help icon and is registered under helpId through the same
      // MessageDialogs.setComponentHelp call used for other components.
      JButton b = new JButton("Help", GuiUtil.getIcon(MessageDialogs.HELP_ICON));
      MessageDialogs.setComponentHelp(b, helpId);
      return b;
   }

   @Override
   public void setComponentHelp(JComponent c, String helpId)
   {
      MessageDialogs.setComponentHelp(c, helpId);
   }

   @Override
   public void setRootHelp(JRootPane rootPane, String helpId)
   {
      MessageDialogs.setRootHelp(rootPane, helpId);
   }

   @Override
   public List<? extends Image> getIcons()
   {
      // Returns the MessageDialogs list object itself, so every caller shares one list.
      return MessageDialogs.ICONS;
   }

   @Override
   public String getProductName()
   {
      return "ZendeNo";
   }

   @Override
   public void openHelp(String id)
   {
      MessageDialogs.openHelp(id);
   }

   @Override
   public String getHelpPath()
   {
      return "com/zendeno";
   }
}
