/**
 * Holds thirteen distinct single-bit int masks from 1 to 4096, three boolean constants fixed at
 * false, and NONE set to -1.
 */
public interface Flags {
	
	int FLAG_C = (1 << 0);
	int FLAG_D = (1 << 1);
	int FLAG_E = (1 << 2);	
	int FLAG_F = (1 << 3);	
	int FLAG_G = (1 << 4);	
	int FLAG_H = (1 << 5);	
	int FLAG_I = (1 << 6);	
	int FLAG_J = (1 << 7);
	int FLAG_K = (1 << 8);	
	int FLAG_L = (1 << 9);
	int FLAG_M = (1 << 10);
	int FLAG_N = (1 << 11);
	int FLAG_O = (1 << 12);
	boolean FLAG_A = false;
	boolean FLAG_B = false;	
	boolean FLAG_Q = false;	

  int NONE = -1;
  
}
