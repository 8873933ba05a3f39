/*
 * Loads a level on a background thread, raising the owning LoadingScreen's loadProgress by one per
 * step, each step taking at least about 20 ms, until it reaches 100. Work runs at fixed steps: the
 * map at 22, the list of used ids at 43, animations built from that list at 64, item and level
 * data at 85. LoadingScreen's onUpdate polls the same field and moves on at 100.
 */
package app.scene;

import app.Assets;
import app.GameCanvas;

import com.engine.sprite.AnimData;
import com.game.dialog.ItemData;
import com.game.world.map.MapRenderer;
import com.game.world.map.TileMap;

final class LoadingThread extends Thread {

	final LoadingScreen owner;
	LoadingThread( LoadingScreen owner )
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		try
		{
			while ( owner.loadProgress < 100 )
			{
				// Deadline 20 ms ahead; the yield loop at the end waits for it, so 100 steps take
				// at least about two seconds.
				long before = System.currentTimeMillis() + 20;
				System.currentTimeMillis();

				owner.loadProgress++;

				if ( owner.loadProgress == 1 )
				{
					GameCanvas.setLoading( false );
				}
				else
				if ( owner.loadProgress == 22 )
				{
				
					TileMap map = TileMap.getInstance();
					map.load( GameCanvas.levelId );
					GameCanvas.mapRenderer = new MapRenderer( map );
				}
				else
				if ( owner.loadProgress == 43 )
				{
					int levelId = GameCanvas.levelId;
					long[] bitmask = new long[ 1 + Assets.totalCount / 64 ];
					for ( int i = 0; i < bitmask.length; i++ )
					{
						bitmask[ i ] = 0;
					}

					final short defaultId = Assets.defaultId;

					// Mark every id used by the level in the bitmask:
					for ( int i = Assets.levelSprites[ levelId ].length - 1; i >= 0 ; i-- )
					{
						int index = Assets.levelSprites[ levelId ][ i ];

						// Sets bit index % 64 of word index / 64: id 70 sets bit 6 of word 1, and
						// a repeated id sets the same bit again.
						bitmask[ index / 64 ]  |=	   1l << ( index % 64 );
					}



					int numUsedIds = 0;

					for ( int i = 0; i < Assets.totalCount; i++ )
					{
						if ( ( bitmask[ i / 64 ] & ( 1l << ( i % 64 ) ) ) != 0l )
						{
							numUsedIds++;
						}
					}

					int[] usedIds = new int[ numUsedIds ];

			
					// Collects the set bits in ascending order, so usedIds is sorted and holds
					// each id once.
					for ( int i = 0, j = 0; i < Assets.totalCount; i++ )
					{
						if ( ( bitmask[ i / 64 ] & ( 1l << ( i % 64 ) ) ) != 0l )
						{
							usedIds[ j ] = i;
							j++;
						}
					}
					
					GameCanvas.usedIds = usedIds;		
				}
				else
				if ( owner.loadProgress == 64 )
				{
					
					// Reads GameCanvas.usedIds, so step 43 must already have run.
					AnimData.load( "animation.bin", GameCanvas.usedIds, Assets.animFileOffset, Assets.animFileSize );
					AnimData.activeSet = Assets.animFileSize;
				}
				else
				if ( owner.loadProgress == 85 )
				{
					ItemData.loadItems( GameCanvas.levelId );
					Assets.loadLevel( GameCanvas.levelId );
				}
				else
				if ( owner.loadProgress == 96 )
				{
					owner.loadProgress = 96;
				}


				System.currentTimeMillis();

				while ( before > System.currentTimeMillis() )
				{
					Thread.yield();
				}
			} //while
		} //try
		catch( Exception exception )
		{
			// An exception ends the loop, and loadProgress stays where it was.
			exception.printStackTrace();
		}
	}

}
