/*
 * Lists the JVMs on a remote machine. It deploys the agent once with progress reporting, then asks
 * the deployer for the JVM list. When the deployer reports an unsupported Java version, the user
 * is asked for a JRE home and the listing is retried, until it succeeds or the prompt is
 * cancelled.
 */
package com.zendeno.frontend;

import com.ejt.framework.gui.GuiUtil;
import com.ejt.framework.gui.InputDialogBuilder;
import com.ejt.framework.gui.WindowUtil;
import com.zendeno.attach.JvmProcess;
import com.zendeno.frontend.remote.RemoteAgentDeployer;

import java.util.List;
import java.util.concurrent.Callable;

class RemoteJvmListTask implements Callable<List<JvmProcess>> {

    RemoteJvmListTask(SessionController sessioncontroller, RemoteAgentDeployer remoteagentdeployer) {
        owner = sessioncontroller;
        deployer = remoteagentdeployer;
    }

    public List<JvmProcess> listJvms() throws Exception
    {
        deployer.deployAgent(owner.getFrame().getWindow(), owner.new ProgressReporter());
        do
        {
            try
            {
                return deployer.listJvms();
            }
            catch(RemoteAgentDeployer.UnsupportedVersionException unsupportedversionexception)
            {
                // The prompt runs on the event thread through callOnEdt, and its answer is
                // returned to this task.
                String s = GuiUtil.callOnEdt(new Callable<String>() {

                    public String promptJreHome() throws Exception
                    {
                        return InputDialogBuilder.create(WindowUtil.getActiveWindow()).title("No JRE Found").message("Please enter the absolute path to a Java 1.6+ JRE home directory on the remote machine:").detail("No suitable JRE could be auto-detected.").showAndGetInput();
                    }

                    @Override
                    public String call() throws Exception
                    {
                        return promptJreHome();
                    }

                    final RemoteJvmListTask outer;

            {
                outer = RemoteJvmListTask.this;
            }
                });
                // A null answer rethrows the original exception, which ends the loop. Any other
                // answer becomes the deployer's Java home for the next attempt.
                if(s == null)
                {
                    throw unsupportedversionexception;
                }
                deployer.setJavaHome(s);
            }
        } while(true);
    }

    @Override
    public List<JvmProcess> call() throws Exception
    {
        return listJvms();
    }

    final RemoteAgentDeployer deployer;
    final SessionController owner;
}
