package com.solronix.finecaddie;

import e.e0;

import g.q.f_2;
import g.q.x;

public interface FineDriveApi {

    @f_2
    g.b_2<e0> fetchGolfDb(@x String fetchUrl);

    @f_2
    g.b_2<e0> fetchFirmware(@x String fetchUrl);

}
