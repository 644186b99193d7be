package com.soltarel.cha_game;

public class ChaUserNode {
	//user info
	int rank;
	String email;
	String nick;
	//rank info
	int a_win;
	int a_total;
	int a_lose;
	//true data for challenge info
	int win_bonus;
	String msg;
	int p_win;
	int p_lose;
}
