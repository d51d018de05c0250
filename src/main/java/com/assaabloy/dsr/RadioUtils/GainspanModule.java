/*
 * Classifies a serial number by its twelfth character, giving UNKNOWN for null input, input
 * shorter than 12 characters or an unrecognised code; isGainspanModule reduces that result to a
 * yes/no answer.
 */
package com.assaabloy.dsr.RadioUtils;

public enum GainspanModule {
	UNKNOWN,
	GAINSPAN_1500,
	GAINSPAN_2011;
	
	//Check for gainspan module based on its serial number (12th character).
	public static GainspanModule getGainspanModule(String serialNumber)
	{
		GainspanModule type = GainspanModule.UNKNOWN;
		if( serialNumber != null && serialNumber.length() >= 12)
		{
			char module = serialNumber.charAt(11);
			// 'G' maps to GAINSPAN_1500 and 'H' to GAINSPAN_2011.
			switch(module)
			{
			case 'G':
				type = GainspanModule.GAINSPAN_1500;
				break;
			case 'H':
				type = GainspanModule.GAINSPAN_2011;
				break;
			default: 
				type = GainspanModule.UNKNOWN;
				break;
			}		
		}
		return type;
	}
	
	public static boolean isGainspanModule(String serialNumber)
	{
		GainspanModule type = GainspanModule.getGainspanModule(serialNumber);
		// Null, short or unrecognised serial numbers all yield UNKNOWN and so return false.
		return (type == GainspanModule.GAINSPAN_1500 || type == GainspanModule.GAINSPAN_2011 );
	}
}
