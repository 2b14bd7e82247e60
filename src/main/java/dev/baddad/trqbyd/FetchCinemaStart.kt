package dev.baddad.trqbyd

import dev.baddad.trqbyd.cinema.CinemaInstall

/** Scarica il testo di `/cinema/start.sh` da [base]. */
fun fetchCinemaStart(base: String): String = CinemaInstall.fetchText(base, "/cinema/start.sh")
