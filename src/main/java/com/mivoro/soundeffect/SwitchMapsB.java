package com.mivoro.soundeffect;
