package com.solrovio.lagudennycaknanlosdol;

/** SKELETON: to be written. */
public class Audioplayer_1592924381_5998b29b32 extends AudioplayerActivity {
}
