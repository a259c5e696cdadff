/*
 * Holds three ROM references for one applet: its AID object, its install-parameter array (0 when
 * it has none) and its install method address. addToMask writes them as one 11-byte object, as hex
 * text, at the shared current ROM address of CrefOutputFormatter.cof, and returns the object
 * reference that PackageTableEntry stores in the package's applet table.
 */
package com.sun.javacard.jcasm.mask;

import com.sun.javacard.jcasm.Msg;

class AppletInfo{
	
	//Fields are ROM refrences
	int AIDRef;
	int installParamArrayRef;
	int installMethodAddress;
	
	AppletInfo(int appletAIDRef,int installMethodAddr, int installParamArrayRef){
		
		this.AIDRef =  appletAIDRef;
		this.installMethodAddress = installMethodAddr;
		this.installParamArrayRef = installParamArrayRef;
		
	}
	
	int addToMask()
	{
		// Captured before anything is emitted so that the comment and the registered object both
		// point at the object's first byte.
		int currentROMAddr = CrefOutputFormatter.cof.currentRomAddr;
		byte[] appInfoArray = new byte[11];
		//Add header
		PackageTableManager.createSimpleObjectHeader(appInfoArray,
					 			   PackageTableManager.appletEntryClassOffset,
					 			   (byte)0,
					 			   false,
 								   PackageTableManager.appletEntryPkgId);
		//Add AID ref
		appInfoArray[5] = (byte)(AIDRef >> 8);
		// Each reference keeps only its low 16 bits, high byte first; for example AIDRef 0x1234
		// gives bytes 0x12, 0x34.
		appInfoArray[6] = (byte)AIDRef;
		//Add instal Param Array Reference
		appInfoArray[7] = (byte)(installParamArrayRef >> 8);
		appInfoArray[8] = (byte)installParamArrayRef;
		//Add installMethodAddress
		appInfoArray[9] = (byte)(installMethodAddress >> 8);
		appInfoArray[10] = (byte)installMethodAddress;
		
		//Add to mask
		
		CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.eol + "/* Applet information @" + 
							   				   Msg.toAddressString(currentROMAddr)+
											  "*/" +  Msg.eol);
		for(int i = 0;i < appInfoArray.length;i++)
		{
			CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString(appInfoArray[i]) + ", ");
			// A line break follows every 12th byte, so this 11-byte object stays on one line.
			if(i % 12 == 11)
				CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.eol);
		}
		
		// Registered at the start address before currentRomAddr moves past the 11 bytes, so the
		// next object is placed after this one.
		int AppletInfoObjectRef = CrefOutputFormatter.objectManager.addObject(currentROMAddr);
		CrefOutputFormatter.cof.currentRomAddr += appInfoArray.length;
		
		return AppletInfoObjectRef;
	}

}
