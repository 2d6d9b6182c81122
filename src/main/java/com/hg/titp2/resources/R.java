package com.hg.titp2.resources;

public final class R {

	public static final class drawable {
		
		public final static int adaptive_icon_background 	= 	0x7f020054;
		public final static int adaptive_icon_foreground 	= 	0x7f020055;
		public final static int app_icon 					= 	0x7f020057;
		
	} // end of class - drawable
	
} // end of class - R
