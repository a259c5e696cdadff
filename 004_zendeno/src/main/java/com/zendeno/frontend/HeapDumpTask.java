/*
 * Takes a heap dump of a local JVM into a file, as a Callable whose Boolean says whether it
 * worked. call delegates to dumpHeap, which turns each failure into an error dialog and a false
 * result instead of throwing.
 */
package com.zendeno.frontend;

import com.ejt.framework.gui.GuiUtil;
import com.ejt.framework.gui.WindowUtil;
import com.sun.tools.attach.AttachNotSupportedException;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

class HeapDumpTask implements Callable<Boolean> {

    HeapDumpTask(LocalHprofSaveCallback controllerTask, File file, boolean flag) {
        this.owner = controllerTask;
        this.dumpFile = file;
        this.live = flag;
    }

    public Boolean dumpHeap() throws Exception {
        try {
            // The second argument is the negation of live. The existence check that follows means
            // a normal return alone does not count as success.
            owner.jvm.dumpHeap(dumpFile.getPath(), !live);
            if(!dumpFile.exists())
            {
                showError("ERROR: The heap dump file was not created");
                return false;
            }
        }
        catch(AttachNotSupportedException attachnotsupportedexception)
        {
            showError((new StringBuilder()).append("ERROR: Attaching is not supported: ").append(attachnotsupportedexception.getMessage()).toString());
            return false;
        }
        catch(IOException ioexception)
        {
            String message;
            // An access-denied text is read as an attempt on an elevated process and replaced by
            // advice to run the GUI elevated.
            if(ioexception.getMessage() != null && (ioexception.getMessage().contains("Zugriff verweigert") || ioexception.getMessage().contains("Access is denied")))
                message = "It is not possible to attach to an elevated process, if the ZendeNo GUI is not elevated itself.\n\nPlease restart the ZendeNo GUI as an administrator.";
            else
                message = (new StringBuilder()).append("ERROR: ").append(ioexception.getMessage()).toString();
            showError(message);
            return false;
        }
        catch(Exception e)
        {
            showError((new StringBuilder()).append("ERROR: ").append(e.getMessage()).toString());
            return false;
        }
        return true;
    }

    private void showError(final String message) {
        // Dialogs go through GuiUtil.runOnEdt so this can be called from a worker thread. The
        // window active at that moment becomes the parent.
        GuiUtil.runOnEdt(new Runnable() {

            @Override
            public void run()
            {
                MessageDialogs.showMessage(WindowUtil.getActiveWindow(), "Could not take heap dump", message, 0);
            }

            final HeapDumpTask outer;

            {
                outer = HeapDumpTask.this;
            }
        });
    }

    @Override
	public Boolean call() throws Exception
    {
        return dumpHeap();
    }

    final File dumpFile;
    final boolean live;
    final LocalHprofSaveCallback owner;

}
