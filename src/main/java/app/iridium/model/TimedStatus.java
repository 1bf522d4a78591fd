/*
 * Exposes a timestamp alongside four integer values numbered second through fifth.
 */
package app.iridium.model;

import java.util.Date;

public interface TimedStatus {

    Date getTimestamp();

    int getSecondValue();

    int getThirdValue();

    int getFourthValue();

    int getFifthValue();

}
