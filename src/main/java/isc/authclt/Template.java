/*
 * Holds a typed byte value with its used length; the empty form preallocates 2048 bytes at length
 * zero.
 */
package isc.authclt;

class Template {
	public Template(int type, byte[] bValue, int valueLen) {
		super();
		this.type = type;
		this.bValue = bValue;
		this.valueLen = valueLen;
	}
	public Template() {
		this.type = 0;
		this.bValue = new byte[2048];
		this.valueLen = 0;
	}
	int type;
	byte[] bValue;
	int valueLen;
	
}
