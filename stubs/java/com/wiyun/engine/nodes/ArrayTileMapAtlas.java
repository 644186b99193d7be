// Stand-in for WiEngine's ArrayTileMapAtlas: a grid of tiles indexed [column][row], value v being
// the texture's v-th tile and 0 none. It shows the tiles as they were at the last setTiles.
package com.wiyun.engine.nodes;

import com.wiyun.engine.opengl.Texture2D;

public class ArrayTileMapAtlas extends Node {
	private Texture2D mTexture;
	private int[][] mTiles;

	public static ArrayTileMapAtlas make(Texture2D texture, int tileWidth, int tileHeight, int columns, int rows) {
		ArrayTileMapAtlas a = new ArrayTileMapAtlas();
		a.mTexture = texture;
		a.mTiles = new int[columns][rows];
		a.setContentSize(columns * tileWidth, rows * tileHeight);
		return a;
	}

	/** Copies the values, so later changes to the array show only at the next call. */
	public void setTiles(int[][] tiles) {
		for (int i = 0; i < mTiles.length && i < tiles.length; i++)
			System.arraycopy(tiles[i], 0, mTiles[i], 0, Math.min(mTiles[i].length, tiles[i].length));
	}

	public Texture2D getTexture() {
		return mTexture;
	}
}
