package com.solrovio.lagudennycaknanlosdol;

/** SKELETON: to be written. */
public class Audioplayer_1592924381_5b64b5980f extends AudioplayerActivity {
}
