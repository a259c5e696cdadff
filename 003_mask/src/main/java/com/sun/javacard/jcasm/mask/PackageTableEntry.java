/*
 * Builds the ROM package-table entry for one package in the cref mask. The constructor takes the
 * package's versions and applet count. Callers then fill in applet information through
 * setAppletInformation, the name, the static reference count and the four component locations.
 * addToMask writes the applet info objects, the applet table, the name array and finally the entry
 * itself. Each object is appended as hex text to CrefOutputFormatter.cof.rom_AidAndPkgTblEntries
 * at cof.currentRomAddr, registered with the object manager and followed by an advance of that
 * address. addPackageLocInfoToMask writes the component location structure into a caller-supplied
 * buffer instead.
 */
package com.sun.javacard.jcasm.mask;

import com.sun.javacard.jcasm.AppletDeclarator;
import com.sun.javacard.jcasm.JCMethod;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;
import com.sun.javacard.jcasm.PackageIdentifier;

import java.util.StringTokenizer;

class PackageTableEntry{
	
	//Components of package Table Entry
	int pkgAID;
	int pkgMinor;
	int pkgMajor;
	int staticRefFieldCount;
	int appletCount;
	/**
	 * Null when the package has no applets; otherwise setAppletInformation fills it in call order,
	 * with appletIndex as the next free slot.
	 */
	AppletInfo[] applets;
	int pkgNameLength;
	byte[] pkgName;
	int appletIndex = 0;
	/**
	 * appTableRef and nameArrayRef stay 0 when there are no applets or the name is empty, and 0 is
	 * then written into the entry.
	 */
	int appTableRef = 0;
	int nameArrayRef = 0;
	
	/**
	 * Four entries, each a location plus a 16-bit size: 4 × (4 + 2) = 24 in 32-bit mode, 4 × (2 +
	 * 2) = 16 in 16-bit mode.
	 */
	int  PACKAGE_LOCATION_INFORMATION_SIZE;
	//Refrence to the component location info
	ComponentLocInfo[] componentInfoReference;
	int comInfoTableAddress;
	
	/**
	 * Both import values are fixed at 0 and written as is into every entry.
	 */
	static final int importCount = 0;
	static final int importedPkgsArrayRef = 0;
	
	JCPackage packageInfo;
	
	PackageTableEntry(JCPackage p){

		if(Main.FLAG_32_BIT)
			PACKAGE_LOCATION_INFORMATION_SIZE=24;
		else
			PACKAGE_LOCATION_INFORMATION_SIZE=16;


		packageInfo = p;
		PackageIdentifier pid = p.getIdentifier();
		pkgMinor = pid.getMinorVersion();
		pkgMajor = pid.getMajorVersion();
		appletCount = p.appletCount();
		if(appletCount >0)
			applets = new AppletInfo[appletCount];
		componentInfoReference = new ComponentLocInfo[4];
	}
	
	void setStaticRefFieldCount(int fieldCount)
	{
		this.staticRefFieldCount = fieldCount;
	}
	
	public static String[] getTokens(String str, String delim) {
		// StringTokenizer drops empty tokens, so "1,,0x02" yields two tokens, "1" and "0x02".
		StringTokenizer st=new StringTokenizer(str,delim);
		String[] tokens=new String[st.countTokens()];
		for(int i=0;i<tokens.length;i++)
			tokens[i]=st.nextToken().trim();
		return tokens;
	}
	
	/**
	 * Emits the install parameters as a byte array object and returns its reference. Only a
	 * lowercase "0x" prefix selects hex; other tokens are parsed as decimal. Each value keeps its
	 * low byte, e.g. "300" becomes 0x2C and "-1" becomes 0xFF. A non-numeric token throws
	 * NumberFormatException out of this method.
	 */
	int getInstallParametersArrayObject(String installParamsStr)
	{
		int currentROMAddr = CrefOutputFormatter.cof.currentRomAddr;
		String[] tokens = getTokens(installParamsStr, ",");
		byte[] installParams = new byte[tokens.length];
		
		for (int i = 0; i < tokens.length; i++) {
			String str = tokens[i];
			if (str.startsWith("0x")) {
				str = str.substring(2);
				installParams[i] = (byte)((Integer.parseInt(str, 16)) & 0xff);
			} else {
				installParams[i] = (byte)((Integer.parseInt(str)) & 0xff);
			}
		}
		
		byte[] installParamsObj = PackageTableManager.createByteArrayObject((short)installParams.length,installParams,(byte)0,true);
		// Registered at the start address captured before emission; the ROM address is then set
		// past the whole object, header included.
		int arrayRef = CrefOutputFormatter.objectManager.addObject(currentROMAddr);
		
		CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString(installParamsObj,", ") + "," + Msg.eol);
		CrefOutputFormatter.cof.currentRomAddr = currentROMAddr + installParamsObj.length;
		
		return arrayRef;
	}
	
	
	/**
	 * Must be called exactly appletCount times before addToMask: one call too many overflows
	 * applets, and one too few leaves a null slot that addAppletInfoArrayToMask dereferences. The
	 * install parameters come from the config entry "<package>/<applet>__INSTALL_PARAMS"; without
	 * that entry the parameter reference stays 0.
	 */
	void setAppletInformation(AppletDeclarator applet)
	{
		int installParamsByteArrayRef = 0;
 		String fullyQualifiedAppletClassName = packageInfo.getName() + "/" + applet.getName();
		System.out.println(fullyQualifiedAppletClassName);
		String installParamsStr = CrefOutputFormatter.cof.getMapEntry(fullyQualifiedAppletClassName + "__INSTALL_PARAMS");
		if (installParamsStr != null) {
			CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append("/* Install parameters for Applet  " + fullyQualifiedAppletClassName + " */" + Msg.eol);
			installParamsByteArrayRef = getInstallParametersArrayObject(installParamsStr);
		}
		
		byte[] appletAid = applet.getAid().toByteArray();
		
		JCMethod m = applet.resolve();
		int installMethodAddr = m.getRelocAddr();
		// An address that does not fit in a signed short, e.g. 0x9000 (36864 > 32767), is replaced
		// by an exported reference so that it fits the 16-bit field in AppletInfo.
		if(installMethodAddr > Short.MAX_VALUE)
			installMethodAddr = CrefOutputFormatter.exportedRefManager.getExportedReference(m);
		
		//Add AID Object
		CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append("/* AID for Applet in package " + packageInfo.getName() + " */" + Msg.eol);
		int appletAIDRef = PackageTableManager.createAIDObject(appletAid,true);
		applets[appletIndex] = new AppletInfo(appletAIDRef, installMethodAddr, installParamsByteArrayRef);
		appletIndex ++;
	}
	
	void setPkgNameInfo(byte[] nameBytes)
	{
		pkgNameLength = nameBytes.length;
		pkgName = nameBytes;
	}
	
	void setPackageComponentLocation(int componentId,int componentLocation,int componentSize)
	{
		this.componentInfoReference[componentId] = new ComponentLocInfo(componentLocation,componentSize);
	}
	
	/**
	 * Each AppletInfo object is emitted first, and its returned reference is stored big-endian at
	 * offset 10 + 2i. The header then fills the first 10 bytes. With 2 applets the table is 14
	 * bytes, with references at bytes 10–11 and 12–13.
	 */
	void addAppletInfoArrayToMask(){
		
		if(appletCount > 0){
		byte[] appInfoObject = new byte[10 + 2 * appletCount];
		int j = 0;
		for(int i = 0;i < appletCount;i++){
					
			int ref = this.applets[i].addToMask();
			appInfoObject[10 + j] = (byte)(ref >> 8);
			appInfoObject[10 + j + 1] = (byte)(ref);
			j+=2;
		}
		
		//Add header
		PackageTableManager.createRefArrayObjectHeader(appInfoObject,
					 				appletCount, 
					 				(byte)0,
					 				PackageTableManager.appletEntryClassOffset,
					 				PackageTableManager.appletEntryPkgId);

			// Read only after the loop, because each AppletInfo.addToMask has already moved the
			// ROM address past its own object.
			int currentROMAddr = CrefOutputFormatter.cof.currentRomAddr;
			CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.eol + "/* Applet Table Information for " + packageInfo.getName() + "@"+
								   Msg.toAddressString(currentROMAddr) + 
								   " */" + Msg.eol);


			for(int i = 0;i < appInfoObject.length;i++)
			{
				CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString(appInfoObject[i]) + ", ");
				if(i % 12 == 11)
					CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.eol);
			}

			this.appTableRef = CrefOutputFormatter.objectManager.addObject(currentROMAddr);
			CrefOutputFormatter.cof.currentRomAddr += appInfoObject.length;
		} 
	}
	
	void addNameArrayToMask(){
		// With an empty name no object is emitted and nameArrayRef stays 0.
		if(pkgNameLength > 0){
		//Add name object
		int currentROMAddr = CrefOutputFormatter.cof.currentRomAddr;
		byte[] nameArray = PackageTableManager.createByteArrayObject((short)pkgNameLength,pkgName,(byte)0,false);

		CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.eol +"/* Package name array object for " + packageInfo.getName() + "@" + Msg.toAddressString(currentROMAddr) + " */" + Msg.eol);
			for(int i = 0;i < nameArray.length;i++)
			{
				CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString(nameArray[i]) + ", ");
				if(i % 12 == 11)
					CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.eol);
			}	
		
			this.nameArrayRef = CrefOutputFormatter.objectManager.addObject(currentROMAddr);
			CrefOutputFormatter.cof.currentRomAddr += nameArray.length;
		}
	}
	
	
	
	/**
	 * The applet objects and name array are emitted first so that their references are known when
	 * the entry is written. The entry is 25 bytes: a 5-byte header, 2 each for AID, imports,
	 * applet table and name references, 4 for the versions, and 2 each for the static reference
	 * count, import count, applet count and name length.
	 */
	int addToMask(){
		
		this.addAppletInfoArrayToMask();
		this.addNameArrayToMask();
		
		int packageEntryRef = 0;
		byte[] packageEntryHeader = new byte[5];
		
		PackageTableManager.createSimpleObjectHeader(packageEntryHeader,
													 PackageTableManager.packageEntryClassRef,
													 (byte)0,
													 false,
													 PackageTableManager.pkgEntryPkgId);
		
		//Add object
		int currentROMAddr = CrefOutputFormatter.cof.currentRomAddr;
		int entrySize = 5;
		CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.eol + "/* Package Table entry for " +
				   					       packageInfo.getName() + "@" + Msg.toAddressString(currentROMAddr) + " */ "
							+ Msg.eol);
		// add header
		CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString(packageEntryHeader,", ") + ",/*Header*/" + Msg.eol );
		//add AID
		CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString((byte)(pkgAID >> 8)) + " ,");
		// pkgAID is written high byte first, like every 16-bit reference here.
		CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString((byte)pkgAID) + " , /*AID reference*/" + Msg.eol);
		entrySize +=2;	
		//add importcount importArrayRef
		CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString((byte)importCount) + " ,");
		CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString((byte)importedPkgsArrayRef) + " , /*imported packages info*/" + Msg.eol);
		entrySize +=2;	
		//add applet table ref
		CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString((byte)(this.appTableRef >> 8)) + " , ");
		CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString((byte)this.appTableRef) + " , /*applet table ref*/" + Msg.eol);
		entrySize +=2;
		//add package name ref
		CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString((byte)(this.nameArrayRef >> 8)) + " ,");
		CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString((byte)this.nameArrayRef) + " , /*Package Name Object Ref*/" + Msg.eol);
		entrySize +=2;
		//add minor major version
		CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString((byte)pkgMinor) + ", " +  
			   					"0x00, " + 
			   					Msg.toHexString((byte)pkgMajor) + ", " +
			   					"0x00, " +
			   					" /*Minor and Major versions*/" + Msg.eol);
		entrySize +=4;	
		//add static ref field count
		CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString((byte)(staticRefFieldCount >> 8)) + " ,");
		CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString((byte)staticRefFieldCount) + " , /*Static ref field count*/" + Msg.eol);
		entrySize +=2;	
		//add impoart count
		CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString((byte)importCount) +", " +
			   					"0x00, " + " /*import count*/" + Msg.eol);
		entrySize +=2;	
		//add applet count
		CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString((byte)appletCount) +", " +
			   					"0x00, " + "/*applet count*/" + Msg.eol);
		entrySize +=2;	
		//add package name length
		CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString((byte)pkgNameLength) +", " +
			   					"0x00, " + "/*Package Name Length*/" + Msg.eol);
		entrySize += 2;	
			   				
		// The ROM address has not moved since the entry's header was emitted, so the reference
		// points at the entry's first byte; the address then advances by the 25 bytes written.
		packageEntryRef =  CrefOutputFormatter.objectManager.addObject(CrefOutputFormatter.cof.currentRomAddr);
		
		//Update the ROM address
		CrefOutputFormatter.cof.currentRomAddr += entrySize;
		
		return packageEntryRef;
		
	}
	
	
	/**
	 * Writes location and size for components 0 to 3 at memLoc and returns the structure's byte
	 * size so the caller can advance its own address; cof.currentRomAddr is left unchanged.
	 */
	int addPackageLocInfoToMask(StringBuffer buffer,int memLoc){
		
		comInfoTableAddress = memLoc;
		buffer.append("/* Component Location Structure for " + packageInfo.getName() + " @" + 
	    											 Msg.toAddressString(comInfoTableAddress) + 
													   " */" + Msg.eol);
		for(int i = 0;i < 4;i++)
		{

			if(Main.FLAG_32_BIT)
				buffer.append(Msg.to32BitHexString(componentInfoReference[i].compLocation));
			else
				buffer.append(Msg.to16BitHexString(componentInfoReference[i].compLocation)); 
		
			// The size is always 16-bit; only the location width depends on FLAG_32_BIT.
			buffer.append(Msg.to16BitHexString(componentInfoReference[i].compSize));	
			
			buffer.append(Msg.eol);
		}
		
		return PACKAGE_LOCATION_INFORMATION_SIZE;
	}	
}
