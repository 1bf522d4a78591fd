/*
 * Title accessors plus four integer type constants, 0 to 3, for implementers.
 */
package app.iridium.model;

public interface BaseMessage {

	void setTitle(String title);

	String getTitle();

	String toString();

	int TYPE_ZERO = 0;
	int TYPE_ONE = 1;
	int TYPE_TWO = 2;
	int TYPE_THREE = 3;

}
