package uk.draranex.app.ui

/** The app's screens. */
enum class Screen { SignIn, Connect, AudioSetup, Radio }
