/*
 * Captures ArrayList<Byte> as a Gson TypeToken so the element type survives erasure.
 */
package com.belvaren.fishingreco.grid;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

final class ByteListTypeToken extends TypeToken<ArrayList<Byte>> {}
