/*
 * States the banner canvas paints; WAIT and CHECK show an animated spinner.
 */
package drarania;

enum BannerState {
    PREMIUM, UPGRADEABLE, UNPAIRED, FREE, WAIT, CHECK
}
