/*
 * Subclasses TypeToken to hold the full List<LabeledValue> type for Gson parsing, which a plain
 * List.class could not express.
 */
package com.belvaren.ui;

import com.belvaren.value.LabeledValue;
import com.google.gson.reflect.TypeToken;

import java.util.List;

class CounterSecondListToken extends TypeToken<List<LabeledValue>> {
    final CounterActivity activity;

    CounterSecondListToken(CounterActivity activity) {
        this.activity = activity;
    }
}
