package dev.baddad.trqbyd

import android.content.Context
import dev.baddad.trqbyd.cinema.CinemaInstall

/** Scarica la APK [apk] da [base]. */
fun downloadCinemaApk(context: Context, base: String, apk: CinemaInstall.Apk): java.io.File =
    CinemaInstall.download(context, base, apk.id)
