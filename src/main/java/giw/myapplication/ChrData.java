/*
 * Holds one sprite's position, motion values and active flag.
 */
package giw.myapplication;

class ChrData {
	float	x,y;
	float   hou;
	float   pow;
	char	sts = 0;
}
