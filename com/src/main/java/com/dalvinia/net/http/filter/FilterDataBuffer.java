/*
 * Holds replacement bytes per message segment and per target index: three segments that start with
 * ten slots each and grow when set past the end.
 */
package com.dalvinia.net.http.filter;

public class FilterDataBuffer
{
	public FilterDataBuffer()
	{
		for(int i=0;i<3;i++)
			_data[i]=new byte[10][];
	}

	//-----------------------------------------------------------------------------------------------
	public byte[] getData(int inSegmentIndex,int inFilterIndex)
	{
		// An index out of range in either dimension returns null, just like an unset slot.
		try 
		{ 
			return _data[inSegmentIndex][inFilterIndex];
		} 
		catch(ArrayIndexOutOfBoundsException e) 
		{ 
			return null; 
		}
	}

	//-----------------------------------------------------------------------------------------------
	public void setData(int inSegmentIndex,int inFilterIndex,byte[] inData)
	{
		if (inFilterIndex>=_data[inSegmentIndex].length)
			enlargeSegment(inSegmentIndex,inFilterIndex);
		_data[inSegmentIndex][inFilterIndex]=inData;
	}

	//-----------------------------------------------------------------------------------------------
	private void enlargeSegment(int inSegmentIndex,int inFilterIndex)
	{
		// Grows to the requested index plus 3. For example, index 12 on a 10-slot segment gives 15
		// slots, with the old 10 copied over.
		byte[][] newArray=new byte[inFilterIndex+3][];
		System.arraycopy(_data[inSegmentIndex],0,newArray,0,_data[inSegmentIndex].length);
		_data[inSegmentIndex]=newArray;
	}

	//-----------------------------------------------------------------------------------------------
	private byte[][][] _data=new byte[3][][];
}
