// Stand-in for the Smaato SOMA SDK (an ad service, not rebuilt here): only the members the project
// calls.
package com.smaato.soma;

public enum AdDimension { DEFAULT, LEADERBOARD, MEDIUMRECTANGLE }
