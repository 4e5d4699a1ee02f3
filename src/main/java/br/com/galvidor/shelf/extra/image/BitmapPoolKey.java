/*
 * Identifies a pool list by bitmap dimension and config. Two keys match when their configs are the
 * same constant and their dimensions are equal.
 */
package br.com.galvidor.shelf.extra.image;

import android.graphics.Bitmap;

import br.com.galvidor.shelf.extra.articlemodel.Dimension;

public class BitmapPoolKey {
	private final Dimension _dimension;
	private final Bitmap.Config _config;
	
	public BitmapPoolKey(Dimension dimension, Bitmap.Config config)
	{
		_dimension = dimension;
		_config = config;
	}
	public Dimension getDimension()
	{
		return _dimension;
	}
	public Bitmap.Config getConfig()
	{
		return _config;
	}
	@Override
	public boolean equals(Object o)
	{
		boolean result = false;
		if((o instanceof BitmapPoolKey)) {
			BitmapPoolKey rhs = (BitmapPoolKey)o;
			result = (rhs == this) || ((_config == rhs._config) && _dimension.equals(rhs._dimension));
		}
		return result;
	}
	@Override
	public int hashCode()
	{
		// The conditional binds looser than the addition, so every ARGB_8888 key hashes to 5476
		// and only other configs add the dimension's hash.
		return (_config == Bitmap.Config.ARGB_8888) ? 5476 : 2738 + _dimension.hashCode();
	}
}
