/*
 * Pairs an error text, non-null on read, with a rate set from a period and a minutes flag.
 */
package app.iridium.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface ErrorReporter {

	int getPdrRate();

	void setPdrRate(int period, boolean isPeriodInMinutes);
    @NonNull
    String getErrorMessage();

    void setErrorMessage(@Nullable String text);
}
