/*
 * Saves a heap dump of a remote JVM. The deployer writes the dump to the file under a progress
 * dialog. The deployer is then closed, and the frame's saveHprof handles the file and supplies the
 * result.
 */
package com.zendeno.frontend;

import com.ejt.framework.gui.ProgressRunner;
import com.zendeno.attach.JvmProcess;
import com.zendeno.frontend.remote.RemoteAgentDeployer;

import java.awt.Window;
import java.io.File;
import java.util.concurrent.Callable;

class RemoteHprofSaveCallback implements HprofDumpSupport.SaveCallback
{
   @Override
   public boolean saveHprofDump(final File file, final boolean live, boolean overwriteConfirmed, boolean serverTimeline, Window window) throws Exception
   {
      ProgressRunner.runWithProgress(new Callable<Void>()
      {
         public Void dumpHeap() throws Exception
         {
            // The third argument is the negation of live, and progress goes to a new
            // ProgressReporter of the session.
            deployer.dumpHeap(jvm, file, !live, owner.new ProgressReporter());
            return null;
         }

         @Override
         public Void call() throws Exception
         {
            return dumpHeap();
         }
      }, "Saving HPROF heap dump ...", owner.getFrame().getWindow());

      // close runs only once runWithProgress returns, and it leaves this callback's deployer
      // closed.
      deployer.close();
      return owner.getFrame().saveHprof(file, overwriteConfirmed, serverTimeline);
   }

   RemoteHprofSaveCallback(SessionController sessioncontroller, RemoteAgentDeployer remoteagentdeployer, JvmProcess jvmprocess)
   {
      owner = sessioncontroller;
      deployer = remoteagentdeployer;
      jvm = jvmprocess;
   }

   final RemoteAgentDeployer deployer;
   final JvmProcess jvm;
   final SessionController owner;
}
