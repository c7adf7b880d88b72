/*
 * Declares starting and stopping a width polling loop, plus reads of the last width and grip state
 * it recorded.
 */
package obtaVex;

import com.ur.urcap.onrobot.impl.IORProgramNodeContribution;
import com.ur.urcap.onrobot.impl.animation.IWidthAnimation;

import javax.swing.JLabel;

public interface IReDraw {

void animate(JLabel currentWidthValueLabel, IORProgramNodeContribution node);

void stopAnimate();

void setWidthAnimation(IWidthAnimation widthAnimation);

int getCurrentWidth();

boolean isGripDetect();


}
