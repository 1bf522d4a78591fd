package org.raltalor.collect.android.widgets;

/**
 * A widget whose answer is a file (image, signature) delivered after the question was left.
 */
public interface IBinaryWidget {

    void setBinaryData(Object answer);

    void cancelWaitingForBinaryData();

    boolean isWaitingForBinaryData();
}
