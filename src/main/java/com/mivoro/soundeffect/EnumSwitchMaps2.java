package com.mivoro.soundeffect;

// synthetic class
final class EnumSwitchMaps2 {
}
