package com.caldarel.library;

/**
 * Audio codec types. ordinal() is the codec type number that the DVRs and AudioCodec use.
 */
public enum A_CODEC_TYPE {
	CODEC_ASTREAM_G723,
	CODEC_ASTREAM_IMAADPCM
}
