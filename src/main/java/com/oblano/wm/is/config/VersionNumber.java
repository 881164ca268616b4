package com.oblano.wm.is.config;

import java.util.Vector;

/**
 * Holds a dotted version split into integer parts, so "9.10" is greater than "9.6", unlike a
 * string comparison.
 */
public class VersionNumber implements Comparable {
	// MEMBERS
	private Integer[] mVersionValues={ new Integer(0) };
	
	
	// CONSTRUCTORS
	private VersionNumber() {
		super();
	}
	
	public VersionNumber(String version) {
		super();
		mValue=version;
		init();
	}
	
	
	// PROPERTIES
	private String mValue=null;

	public String getValue() {
		return mValue;
	}
	
	
	// PUBLIC METHODS
	/**
	 * Compares this object with the specified object for order. Returns a negative integer, zero, or a positive integer as this object is less than, equal to, or greater than the specified object.
	 * @param another The <code>Object</code> to be compared.
	 * @return A negative integer, zero, or a positive integer as this object is less than, equal to, or greater than the specified object.
	 * @exception NullPointerException If the specified object is <code>null</code>.
	 * @exception ClassCastException If the specified object's type prevents it from being compared to this object.
	 * @see java.lang.Comparable#compareTo(Object)
	 */
	public int compareTo(Object another) {
		// Null falls through to compareTo(VersionNumber), which throws NullPointerException.
		if((another!=null)&&(!(another instanceof VersionNumber))) {
			throw new ClassCastException(new StringBuffer("Cannot compare ").append(getClass().getName()).append(" with ").append(another.getClass().getName()).append(".").toString());
		}
		
		return compareTo((VersionNumber) another);
	}
	
	/**
	 * Compares this object with the specified <code>VersionNumber</code> for order.
	 * @param another The <code>VersionNumber</code> to be compared.
	 * @return A negative integer, zero, or a positive integer as this object is less than, equal to, or greater than the specified object.
	 * @exception NullPointerException If the specified object is <code>null</code>.
	 * @see #compareTo(Object)
	 */
	public int compareTo(VersionNumber another) {
		int xResult=0;
		int xMinSize=0;
		Integer[] xAuxArray=null; // Array having more subversions
		
		if(another==null) {
			throw new NullPointerException();
		}
		
		// Parts are compared pairwise only up to the shorter length; extra parts are handled
		// below.
		xMinSize=Math.min(mVersionValues.length, another.mVersionValues.length);
		
		for(int xIdx=0; xIdx<xMinSize; xIdx++) {
			xResult=mVersionValues[xIdx].compareTo(another.mVersionValues[xIdx]);
			if(xResult!=0) {
				// Both objects differ in this chunk,
				// then, don't need to check next chunks.
				break;
			}
		}
		
		if(xResult==0) {
			if(mVersionValues.length!=another.mVersionValues.length) {
				// We know that at least one array have an
				// extra Integer object on it, so the zero last
				// sub-versions in the array with more sub-versions
				// does not matter.
				if(mVersionValues.length>another.mVersionValues.length) {
					xAuxArray=mVersionValues;
				} else {
					xAuxArray=another.mVersionValues;
				}
				
				// Trailing zero parts are ignored, so "8.2" equals "8.2.0" but "8.2.1" is greater
				// than "8.2".
				for(int xIdx=xMinSize; xIdx<xAuxArray.length; xIdx++) {
					if(xAuxArray[xIdx].intValue()!=0) {
						// Any extra non-zero sub-version means that
						// the version with more sub-versions is greater
						xResult=1;
						break;
					}
				}
				
				// xResult is 1 here whichever side is longer, so the sign is flipped when the
				// longer array belongs to the other object.
				if((1==xResult)&&(xAuxArray==another.mVersionValues)) {
					// When another has more sub-versions we still
					// get a 1, so must change the sign of the result
					xResult=-xResult;
				}
			}
		}
		
		return xResult;
	}
	
	/**
	 * Checks if another <code>VersionNumber</code> object is equal to this one.
	 * @param another The <code>VersionNumber</code> to be compared.
	 * @return <code>true</code> if both objects are equal (it uses 'semantic equality', not 'string equality').
	 * @see #compareTo(Object)
	 */
	public boolean equals(VersionNumber another) {
		boolean xResult=false;
		
		if(another!=null) {
			xResult=(compareTo(another)==0);
		}
		
		return xResult;
	}
	
	
	// PRIVATE METHODS
	private void init() {
		// A null version leaves the default single part {0}.
		String xVersion=getValue();
		if(xVersion!=null) {
			Vector xGroups=new Vector();
			int xStartPos=0;
			int xPos=xVersion.indexOf(".");
			int xLength=xVersion.length();
			if(xPos==-1) {
				xPos=xLength;
			}
			
			// Each part ends at a dot or, past the last dot, at the string end, so "9" reads as
			// {9} and "8.2" as {8, 2}.
			while((xPos>-1)&&(xStartPos<xLength)) {
				if(xPos>xStartPos) {
					// A non-numeric part throws NumberFormatException from the constructor.
					xGroups.add(new Integer(xVersion.substring(xStartPos, xPos)));
				} else {
					// An empty part, such as in "8..2", counts as 0.
					xGroups.add(new Integer(0));
				}
				
				xStartPos=xPos+1;
				if(xStartPos<xLength) {
					xPos=xVersion.indexOf(".", xStartPos);
					if(xPos==-1) {
						xPos=xLength;
					}
				}
			}
			
			if(xGroups.size()>0) {
				mVersionValues=(Integer[]) xGroups.toArray(new Integer[0]);
			}
		}
	}
}
