/*
 * Command-line front end that turns string arguments into card-management calls on a
 * GPOverETSICardService: installing CAP files and applets, deleting packages and applets, SELECT,
 * and listing registry entries with GET STATUS. main builds the service, a CommandLine and a
 * GSMCardConfigurator, and lets CommandLineAdapter fill them from the arguments. It then validates
 * the configuration, binds the card and starts the service before handing control to the command
 * loop. Its finally block flushes output and stops the service even when a step throws. The
 * listing path learns correct Le values from 6Cxx answers and keeps them in one list passed
 * through recursive calls.
 */
package com.sun.tck.bvtool.gp;

import com.sun.javacard.cjck.I18n;
import com.sun.javacard.cjck.userinterface.AppletID;
import com.sun.javacard.cjck.userinterface.AppletProperties;
import com.sun.javacard.cjck.userinterface.CardProxyException;
import com.sun.javacard.cjck.userinterface.CommandAPDU;
import com.sun.javacard.cjck.userinterface.ResponseAPDU;
import com.sun.tck.bvtool.securedpacket.APDUUtils;
import com.sun.tck.bvtool.terminal.Card;
import com.sun.tck.bvtool.tlv.AID_TLV;
import com.sun.tck.bvtool.tlv.ConstantBundle;
import com.sun.tck.bvtool.tlv.RawTLV;
import com.sun.tck.bvtool.tlv.TLV;
import com.sun.tck.bvtool.tlv.TLVBuffer;
import com.sun.tck.bvtool.tlv.TLVPrototypeFactory;
import com.sun.tck.bvtool.tlv.TLVUtils;
import com.sun.tck.me.utils.CommandLine;
import com.sun.tck.me.utils.CommandLineAdapter;
import com.sun.tck.me.utils.User;
import com.sun.tck.me.utils.Utils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

public class ToolMain {
    /**
     * Each command method sends its APDUs and writes its messages through this service.
     */
    private GPOverETSICardService service;

    public ToolMain(GPOverETSICardService service) {
        this.service = service;
    }

    public ResponseAPDU send(CommandAPDU apdu) throws CardProxyException {
        return service.sendAPDU(apdu);
    }

    /**
     * Goes through sendApduToCardManager instead of sendAPDU; the GET STATUS helpers use this
     * path.
     */
    public ResponseAPDU send_sms(CommandAPDU apdu) throws CardProxyException {
        return service.sendApduToCardManager(apdu);
    }

    /**
     * args[0] is the CAP file path and each later argument is one comma-separated applet spec,
     * e.g. "A0000000620101,app:C900,04" sets the AID, applet parameters from "C900" and privileges
     * 0x04. With only the path, the applet array is empty. The status line lists every AID and the
     * boolean result is returned.
     */
    public boolean install(String[] args) throws Exception {
        String capFile = args[0];
        AppletProperties[] applets = new AppletProperties[args.length - 1];
        for(int i = 0; i < applets.length; i++){
            applets[i] = parse(args[i + 1].split(","),0);
        }
        boolean retVal = service.installCAPFile(applets,capFile,".");
        
        StringBuilder line = new StringBuilder("install(capFile=").append(capFile);
        for(AppletProperties applet:applets) {
            line.append(" ").append(applet.getAID());
        }
        line.append(")");
        out(line + (retVal ?  " is SUCCESSFUL" : " is FAILED"));
        return retVal;
    }

    /**
     * args[0] is a hex package AID or a CAP file path, and args[1..] is an applet spec in the same
     * format as parse reads. The make-selectable step is sent separately only when the first
     * INSTALL passed and the service does not fold it into that command.
     */
    public void installApplet(String[] args) throws Exception {
        if (args.length < 2){
            throw new IllegalArgumentException(I18n.getString("aid.not.defined"));
        }
        
        String val = args[0]; 
        AppletID parent = parsePackageAidFromFileOrHex(val);
        AppletProperties applet = parse(args,1);
        
        boolean status = service.installForInstall(val,parent,applet,service.includeMakeSelectable);
        out("INSTALL(for INSTALL) " + (status ?  "PASSED":"FAILED"));
        
        if (status && !service.includeMakeSelectable){
            status = service.installForMakeSelectable(val, applet);
            out("INSTALL(for MAKE SELECTABLE) " + (status ? "PASSED" : "FAILED"));
        }
    }

    /**
     * Fields are AID, then optional parameters, then optional hex privileges. Package and class
     * names are fixed placeholders. A missing AID field throws ArrayIndexOutOfBoundsException. An
     * "app:" prefix selects applet parameters, any other non-empty text selects GP parameters, and
     * an empty field sets neither.
     */
    private AppletProperties parse(String[] list, int offset) {
        AppletProperties retVal = new AppletProperties("unknown.package", null, "unknown.class");
        retVal.setAID(new AppletID(Utils.parse(list[offset++]))); 
        if (offset >= list.length){
            return retVal;
        }
        if (list[offset].startsWith("app:")){
            retVal.setParms(Utils.parse(list[offset].substring(4)));
        } else if (!list[offset].isEmpty()){
            retVal.setGPParameters(Utils.parse(list[offset]));
        }
        // The offset still advances for an empty parameter field, so ["A0...", "", "80"] keeps 80
        // in the privilege slot and gives privileges 0x80.
        offset++;

        if (list.length > offset && list[offset].length() > 0){
            retVal.setPriviledges(Integer.parseInt(list[offset++], 16));
        }
        return retVal;
    }

    /**
     * A hex string is used directly as the AID. Any other value is read as a CAP file, and its
     * package AID is taken.
     */
    private AppletID parsePackageAidFromFileOrHex(String val) throws IOException {
        return Utils.isHexString(val) ? 
            new AppletID(Utils.parse(val)) : GPCapFileInfo.createData(service.out, val).packageAID;
    }

    public void delete_Package(String[] args) throws IOException, CardProxyException {
        AppletID aid = parsePackageAidFromFileOrHex(args[0]);
        boolean status = service.deletePackage(aid, "no-name");
        out("deletePackage(" + aid + ") returns " + status);
    }

    /**
     * Unlike the package commands, this one accepts only a hex AID, not a file path.
     */
    public void delete_Applet(String[] args) throws IOException, CardProxyException {
        AppletProperties applet = new AppletProperties("no-name", null, "no-name");
        AppletID aid = new AppletID(Utils.parse(args[0]));
        applet.setAID(aid);
        boolean status = service.deleteAppletInstances(new AppletProperties[]{applet});
        out("deleteApplet(" + aid + ") returns " + status);
    }

    public void delete(String[] args) throws IOException, CardProxyException {
        AppletID aid = parsePackageAidFromFileOrHex(args[0]);
        boolean status = service.deletePackageAndInstances(aid, "no-name");
        out("deletePackageAndInstances(" + aid + ") returns " + status);
    }
    
    /**
     * The type name picks P1 (executable 0x10, executableFiles 0x20, applications 0x40, issuer
     * 0x80). An unknown name prints the allowed names and returns without sending anything. An
     * optional second argument gives hex search bytes, wrapped in tag 4F; without it the 4F TLV
     * has zero length.
     */
    public void list(String[] args) throws Exception{
        String type = args.length == 0 ? "executable" : args[0];
        byte selection;
        if (type.equalsIgnoreCase("executable")){
            selection = 0x0010;
        } else if (type.equalsIgnoreCase("executableFiles")){
            selection = 0x0020;
        } else if (type.equalsIgnoreCase("applications")){
            selection = 0x0040;
        } else if (type.equalsIgnoreCase("issuer")){
            // The cast is needed because 0x80 does not fit a signed byte.
            selection = (byte)0x0080;
        } else {
            service.out("ERROR: Unknown type:" + type + " Allowed types are " +
                "executable, executableFiles, applications, issuer");
            return;
        }
        byte[] criteria = args.length > 1 ? 
            Utils.parse(args[1]) : new byte[0]; 
        RawTLV criteriaTlv = new RawTLV((byte)0x4F, criteria);
        
        // GET STATUS command
        CommandAPDU apdu = new CommandAPDU(
            (byte) 0x80,
            (byte) 0xF2,
            selection,
            (byte) 2, //starting from first TLV
            criteriaTlv.toByteArray(),
            (byte) 0xff 
        );
        // A fresh list starts each listing with no learned Le values.
        ArrayList<ResponseAPDU> data = getStatus(apdu, new ArrayList<Integer>());
        out("------------------------LIST RESULTS------------------------");
        for(TLV tlv:parseStatus(data)){
            out(tlv.toString());
        }
        out("------------------------LIST RESULTS------------------------");
    }

    /**
     * SELECT by name (P1 04) with Le 0x7F, sent via sendAPDU.
     */
    public ResponseAPDU select(String aid) throws CardProxyException {
        byte[] bytes = Utils.parse(aid);
        return service.sendAPDU(new CommandAPDU((byte) 0x00, (byte) 0xA4, (byte) 0x04, (byte) 0x00, bytes, 0x7f));
    }

    /**
     * A recorded first length replaces Le before sending. On 6Cxx the low byte is stored and the
     * command is resent. Example: Le FF answered with 6C1A gives lengths [0x1A] and a resend with
     * Le 1A. A second 6Cxx for the same command throws, so recursion goes at most one level deep.
     */
    private ResponseAPDU startGetDataSession(CommandAPDU apdu, ArrayList<Integer> lengths) throws Exception {
        if (lengths.size() > 0){
            apdu = APDUUtils.setLe(apdu, (byte)lengths.get(0).intValue());
        }
        ResponseAPDU answer = send_sms(apdu);
        int sw = answer.sw();
        // 0x6Cxx: wrong Le, xx holds the expected length
        if ((sw & 0xFF00) == 0x6C00){
            checkConsistency(lengths, 0);
            lengths.add(new Integer(0xFF & sw));
            return startGetDataSession(apdu, lengths);
        }
        return answer;
    }

    /**
     * Throws when a length is already recorded for this index, which stops endless retries when
     * the card keeps asking for a different Le.
     */
    private void checkConsistency(ArrayList<Integer> lengths, int index) {
        if (lengths.size() > index){
            throw new IllegalArgumentException("Can not get data. New session is inconsistent");
        }
    }
    
    private void out(String msg){
        service.out(msg);
    }
    
    /**
     * Collects every response while the status word is 6310. Each follow-up sets bit 0 of the
     * original P2 (02 becomes 03) and uses the learned Le for that position, or 255. A 6Cxx in the
     * middle pads earlier positions with 255, stores the new length, resets the service and
     * restarts from the first command, discarding responses gathered so far. Example: 6C40 at
     * position 1 with no lengths gives [255, 0x40].
     */
    private ArrayList<ResponseAPDU> getStatus(CommandAPDU apdu, ArrayList<Integer> lengths) throws Exception{
        ArrayList<ResponseAPDU> retVal = new ArrayList<ResponseAPDU>();
        ResponseAPDU answer = startGetDataSession(apdu,lengths);
        retVal.add(answer);
        CommandAPDU current = apdu;
        int pos = 1;
        // 0x6310: more data available
        while(answer.sw() == 0x6310){
            int le = pos < lengths.size() ? lengths.get(pos).intValue() : 255;
            // Always derived from the original command, not the previous follow-up.
            current = APDUUtils.setLeAndP2(apdu, (byte)(apdu.getP2() | 1), (byte)le);
            answer = send_sms(current);
            int sw = answer.sw();
            if ((sw & 0xFF00) == 0x6C00){
                checkConsistency(lengths, pos);
                while (lengths.size() < pos){
                    lengths.add(new Integer(255));
                }
                lengths.add(new Integer(0xFF & sw));
                service.reset();
                return getStatus(apdu, lengths);
            }
            retVal.add(answer);
            pos++;
        }
        return retVal;
    }

    /**
     * Tags 4F and 84 decode as AID TLVs, and the bundle gives readable names for printing. Each
     * response is parsed TLV by TLV. A parse error logs that response's raw data in hex and moves
     * on, keeping the TLVs already read from it.
     */
    private ArrayList<TLV> parseStatus(ArrayList<ResponseAPDU> apdus) 
        throws Exception 
    {
        ArrayList<TLV> retVal = new ArrayList<TLV>();
        TLVPrototypeFactory factory = new TLVPrototypeFactory(true);
        factory.registerClass((byte)0x4f,AID_TLV.class);
        factory.registerClass((byte)0x84,AID_TLV.class);
        ConstantBundle bundle = new ConstantBundle();
        bundle.register(0xe3, "GlobalPlatform Registry Data");
        bundle.register(0x4f, "AID");
        bundle.register(0x9f70, "Life Cycle State");
        bundle.register(0xC5, "Application Privileges");
        bundle.register(0x84, "Executable Module AID");
        
        factory.setTagNames(bundle);
        
        for(ResponseAPDU rApdu:apdus){
            TLVBuffer data = new TLVBuffer(rApdu.getResponseData());
            try {
                while(data.available() > 0){
                    TLV tlv = TLVUtils.parse(factory, data);
                    out(tlv.toString());
                    retVal.add(tlv);
                }
            } catch(Exception e){
                out("Can not parse APDU data:0x" + Utils.canonize(rApdu.getResponseData()));
            }
        }
        return retVal;
    }

    public static void main(String[] list) throws Exception{
        PrintWriter out = new PrintWriter(new OutputStreamWriter(System.out));
        GPOverETSICardService service = new GPOverETSICardService();
        GSMCardConfigurator configurator = new GSMCardConfigurator();
        try {
            ToolMain tool = new ToolMain(service);
            CommandLine cmd = new CommandLine(tool, service);
            CommandLineAdapter adapter = new CommandLineAdapter(new Object[]{service, cmd, configurator});
            adapter.init(list);
            configurator.init();
            try {
                configurator.validate();
            } catch(IllegalArgumentException e){
                System.out.println("ERROR: " + e.getMessage());
                return;
            }
            service.setCard(configurator.getCard());
            service.init(new String[]{
                "-doNotCleanCards"
            }, out, out);
            service.startTest(".",10);
            out.flush();
            // Batch mode runs the service as a non-interactive user.
            service.setUser(cmd.isBatch() ? User.NOT_INTERACTIVE : User.INTERACTIVE);
            cmd.run();
        } finally {
            out.flush();
            // The configurator may hold no card if setup failed before one was created.
            Card card = configurator.getCard();
            if (card != null){
                card.flush();
            }
            service.stop();
        }
    }
    
}
