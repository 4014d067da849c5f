/*
 * Declares seven music control constants, whose ordinals follow declaration order.
 */
package app.music;

public  enum MusicCommand {

	MusicStop,
	MusicPlay,
	MusicPause,
	MusicNext,
	MusicBefore,
	MusicMinVolume,
	MusicAddVolume
}
