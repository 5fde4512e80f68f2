// Stand-in for Google Play games services' GameBuffer (2013 client API).
package com.google.android.gms.games;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

public final class GameBuffer extends DataBuffer<Game> { public GameBuffer(List<Game> items) { super(items); } }
