/*
 * Moves a sprite in 10-bit fixed point, plays frames from a vertical image strip, tests overlap
 * and paints the sprite relative to a camera. position holds x and y shifted left by 10, and
 * pixelX and pixelY are the whole-pixel parts. Both are updated only through setPosition, which
 * move and applyVelocity call. selectAnimation picks the state and strip through setImage,
 * nextFrame steps frameIndex, and clampVelocity followed by applyVelocity advances the position
 * each step. paint then draws the current frame centred at the pixel position minus the camera.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite
{
	public AnimatedSprite() 
	{
		direction = 1;
		speed = 0;
		frameTimer = 0;
		hitsLeft = 10;
		distanceTravelled = 0;
		facing = 0;
		variant = 0;
		flipped = false;
		hidden = false;
		hitBottom = false;
		position = (new int[2]);
		image = null;
		frameIndex = 0;
		frameCount = 1;
		active = false;
		viewFlags = 0;
		boundsEnabled = false;
		velocityX = 0;
		velocityY = 0;
		prevVelocityX = 0;
		prevVelocityY = 0;
		// reset clears the state, bounds and velocities, so a new sprite starts inactive,
		// unbounded and still.
		reset();
		distanceTravelled = 0;
	}

	public final void reset()
	{
		active = false;
		boundsEnabled = false;
		boundsMinX = 0;
		boundsMaxX = 0;
		boundsMaxY = 0;
		state = 0;
		velocityY = 0;
		velocityX = 0;
		prevVelocityX = 0;
		prevVelocityY = 0;
		distanceTravelled = 0;
	}

	/**
	 * Stores the magnitude only, so -5 and 5 both give speed 5.
	 */
	public final void setSpeed(int value)
	{
		if (value < 0)
		{
			speed = -1 * value;
			return;
		}
		else
		{
			speed = value;
			return;
		}
	}

	// advances the animation once the timer passes the delay; returns frameCount when a cycle ends
	public final int nextFrame(int delay)
	{
		// This method never increments frameTimer, so the caller must raise it each tick or the
		// frame never changes.
		if (frameTimer > delay)
		{
			frameTimer = 0;
			// State 1 ping-pongs. With frameCount 3 the index runs 0,1,2,1,0,1 because the
			// direction flips only at the two ends.
			if (animType == 0 && state == 1)
			{
				if (frameIndex == (frameCount - 1))
					direction = -1;
				else if (frameIndex == 0)
					direction = 1;
			}
			else if (animType == 0 && state == 3)
			{
				// State 3 steps by facing. A facing of 0 leaves frameIndex where it is, and a
				// reverse run that has reached 0 reports frameCount without stepping again.
				direction = facing;
				if (frameIndex == 0 && direction == -1)
					return frameCount;
			}
			else
			{
				direction = 1;
			}
			frameIndex += direction;
			// animType 3 alternates facing between 0 and 1 each step while hitsLeft > 0;
			// otherwise facing is -1. paint() chooses its colours from this.
			if (animType == 3)
			{
				if (hitsLeft > 0)
					facing = (facing + 1) % 2;
				else
					facing = -1;
			}
			// Only forward stepping can reach frameCount, so only forward cycles wrap back to 0.
			if (frameIndex == frameCount)
			{
				frameIndex = 0;
				return frameCount;
			}
		}
		return frameIndex;
	}

	/**
	 * Restarts the current strip from its first frame without changing the image.
	 */
	public final void setState(int newState)
	{
		state = newState;
		frameIndex = 0;
		frameTimer = 0;
	}

	public final void selectAnimation(int newState, Image image)
	{
		state = newState;
		frameTimer = 0;
		frameIndex = 0;
		// Only animType 0 swaps strips. For other types only the state, frame and timer are reset.
		switch (animType)
		{
		default:
			break;
		case 0:
			switch (newState)
			{
			case 1:
				setImage(image, 3);
				break;
			case 2:
				setImage(image, 1);
				break;
			case 3:
				setImage(image, 7);
				// Reverse playback starts on the last frame so that nextFrame can count down to 0,
				// where it reports the end of the cycle.
				if (facing == -1)
				{
					frameIndex = frameCount - 1;
					break;
				}
				break;
			case 4:
				setImage(image, 2);
				break;
			case 5:
				setImage(image, 2);
				break;
			case 6:
				setImage(image, 3);
				break;
			case 7:
				setImage(image, 4);
				break;
			}
			break;
		}
	}

	public final void setPixelPosition(int x, int y)
	{
		setPosition(x << 10, y << 10);
	}

	public final void setPosition(int x, int y)
	{
		if (boundsEnabled)
		{
			// A negative x becomes 0 before the boundsMinX test and instead of it, and it leaves
			// velocityX unchanged.
			if (x < 0)
			{
				x = 0;
			}
			
			// bounds checks
			else if (x < boundsMinX)
			{
				x = boundsMinX;
				if (animType == 0)
					velocityX = 0;
			}
			else if (x > boundsMaxX)
			{
				x = boundsMaxX;
				if (animType == 0)
					velocityX = 0;
			} 
			
			// 13312 is 13 pixels in 10-bit fixed point and acts as the top limit whenever bounds
			// are on. Reaching boundsMaxY sets hitBottom, which setPosition never clears.
			if (y < 13312)
			{
				y = 13312;
			}
			else if (y > boundsMaxY)
			{
				y = boundsMaxY;
				if (animType == 0)
					hitBottom = true;
			}
		}
		position[0] = x;
		// The arithmetic shift floors toward minus infinity, so -1 in fixed point gives pixel -1.
		pixelX = x >> 10;
		position[1] = y;
		pixelY = y >> 10;
	}

	/**
	 * Takes pixel values and stores them shifted into the same fixed point as position.
	 */
	public final void setBounds(int minX, int maxX, int maxY)
	{
		boundsEnabled = true;
		boundsMinX = minX << 10;
		boundsMaxX = maxX << 10;
		boundsMaxY = maxY << 10;
	}

	public final void setOffset(int x, int y)
	{
		offsetX = x;
		offsetY = y;
	}

	public final void setFrameStride(int id, int stride, int data[][], int count)
	{
		frameStride = stride;
	}

	public final void move(int dx, int dy)
	{
		setPosition(position[0] + dx, position[1] + dy);
	}

	/**
	 * Frames are stacked vertically, so a 48-pixel-tall image with 3 frames gives frameHeight 16.
	 * A null image or a frame count of 0 throws after image and frameCount are already assigned,
	 * and the error is only logged.
	 */
	public final void setImage(Image img, int frames)
	{
		try
		{
			image = img;
			frameCount = frames;
			frameWidth = image.getWidth();
			frameHeight = image.getHeight() / frames;
		}
		catch (Throwable throwable)
		{
			System.out.println((new StringBuffer()).append("error, setImage(img,").append(frames).append("), type = ").append(animType).toString());
			throwable.printStackTrace();
		}
	}

	public final void paint(Graphics g, int cameraX, int cameraY)
	{
		// Anchor 3 is HCENTER with VCENTER, so pixelX and pixelY name the sprite's centre.
		int screenX = pixelX - cameraX;
		int screenY = pixelY - cameraY;
		if (image != null)
		{
			if (frameCount > 1)
			{
				boolean flip = false;
				if (flipped)
					flip = true;
				// The modulo keeps the frame inside the strip even if frameIndex was left out of
				// range.
				int frame = frameIndex % frameCount;
				GameScreen.drawAnchoredImage(g, image, frame, frameWidth, frameHeight, screenX + offsetX, screenY + offsetY, 3, flip, true);
			}
			else
			{
				g.drawImage(image, screenX + offsetX, screenY + offsetY, 3);
			}
			if (animType != 3)
				return;
			// Modes 1–3 draw three nested outlines; their colour follows facing, or a fixed colour
			// when hitsLeft is 0.
			switch (variant)
			{
			case 1:
			case 2:
			case 3:
				if (hitsLeft != 0)
				{
					if (facing == 0)
					{
						g.setColor(255, 155, 255);
						g.drawRect(screenX - ((frameWidth >> 1) + 1), screenY - ((frameHeight >> 1) + 1), frameWidth + 1, frameHeight + 1);
						g.drawRect(screenX - ((frameWidth >> 1) + 2), screenY - ((frameHeight >> 1) + 2), frameWidth + 3, frameHeight + 3);
						g.drawRect(screenX - ((frameWidth >> 1) + 3), screenY - ((frameHeight >> 1) + 3), frameWidth + 5, frameHeight + 5);
						return;
					}
					if (facing == 1)
					{
						g.setColor(255, 0, 254);
						g.drawRect(screenX - ((frameWidth >> 1) + 1), screenY - ((frameHeight >> 1) + 1), frameWidth + 1, frameHeight + 1);
						g.drawRect(screenX - ((frameWidth >> 1) + 2), screenY - ((frameHeight >> 1) + 2), frameWidth + 3, frameHeight + 3);
						g.drawRect(screenX - ((frameWidth >> 1) + 3), screenY - ((frameHeight >> 1) + 3), frameWidth + 5, frameHeight + 5);
						return;
					}
					// With hitsLeft above 0 and facing -1, no outline is drawn.
					break;
				}
				g.setColor(128, 0, 128);
				g.drawRect(screenX - ((frameWidth >> 1) + 1), screenY - ((frameHeight >> 1) + 1), frameWidth + 1, frameHeight + 1);
				g.drawRect(screenX - ((frameWidth >> 1) + 2), screenY - ((frameHeight >> 1) + 2), frameWidth + 3, frameHeight + 3);
				g.drawRect(screenX - ((frameWidth >> 1) + 3), screenY - ((frameHeight >> 1) + 3), frameWidth + 5, frameHeight + 5);
				return;
			case 6:
				// dotOffsets holds x,y pairs. With facing 0, pair 0 is drawn in (255,255,128) and
				// pair 1 in red, and facing 1 swaps them. When hitsLeft is 0, no dots are drawn.
				int count = GraphicsData.dotOffsets.length;
				for (int index = 0; index < count; index += 2)
				{
					int dotX = GraphicsData.dotOffsets[index];
					int dotY = GraphicsData.dotOffsets[index + 1];
					if (hitsLeft != 0)
					{
						if ((facing + (index >> 1) % 2) % 2 == 0)
							g.setColor(255, 255, 128);
						else
							g.setColor(255, 0, 0);
						g.drawRect((screenX + dotX) - (frameWidth >> 1), (screenY + dotY) - (frameHeight >> 1), 1, 1);
					}
				}

				break;
			default:
				break;
			}
		}
	}

	public final boolean isPastBottom(int y)
	{
		// y is in fixed point and is compared with the frame's bottom edge in pixels.
		if ((y >> 10) >= (pixelY + (frameHeight >> 1)))
			return true;
		return false;
	}

	public final boolean isAboveTop(int y)
	{
		if ((y >> 10) <= (pixelY - (frameHeight >> 1)))
			return true;
		return false;
	}

	public final boolean isCloseTo(int x, int y)
	{
		return isWithinRange(x, y, position[0]);
	}

	public final boolean isWithinRange(int x, int y, int ownX)
	{
		int px = x >> 10;
		int py = y >> 10;
		int dx = Math.abs(px - (ownX >> 10));
		int dy = Math.abs(py - pixelY);
		// The test box is half the frame plus 6 pixels and uses strict bounds. With frameWidth 20,
		// rangeX is 16, so dx 15 passes and dx 16 fails.
		int rangeX = (frameWidth >> 1) + 6;
		int rangeY = (frameHeight >> 1) + 6;
		if (dx < rangeX && dy < rangeY)
			return true;
		return false;
	}

	// limits velocity growth per axis; state 4 allows a wider range
	public final void clampVelocity()
	{
		// Outside state 4, a speed past 32768 is cut only while it is still growing. If the
		// previous value was 40000, a new 38000 is kept but 41000 becomes 32768. State 4 clamps
		// hard at 196608.
		if (state != 4)
		{
			if (velocityX > 32768)
			{
				if (velocityX > prevVelocityX)
				{
					velocityX = 32768;
				}
			}
			else if (velocityX < -32768)
			{
				if (velocityX < prevVelocityX)
				{
					velocityX = -32768;
				}
			}
			if (velocityY > 32768)
			{
				if (velocityY > prevVelocityY)
				{
					velocityY = 32768;
				}
			}
			else if (velocityY < -32768 && velocityY < prevVelocityY)
			{
				velocityY = -32768;
			}
		}
		else
		{
			if (velocityX > 196608)
			{
				velocityX = 196608;
			}
			else if (velocityX < -196608)
			{
				velocityX = -196608;
			}
			if (velocityY > 196608)
			{
				velocityY = 196608;
			}
			else if (velocityY < -196608)
			{
				velocityY = -196608;
			}
		}

		// The previous values are recorded on every call, so this must run once per step for the
		// growth test to hold.
		prevVelocityX = velocityX;
		prevVelocityY = velocityY;
	}

	// moves by velocity over the elapsed time and adds the covered distance
	public final void applyVelocity(int elapsed)
	{
		// Velocities are shifted down by 5 before squaring to keep the products within int range,
		// so the length is in 1/32 velocity units.
		int length = MathUtil.sqrt((velocityX >> 5) * (velocityX >> 5) + (velocityY >> 5) * (velocityY >> 5));
		distanceTravelled += (length * elapsed) >> 10;
		// With velocityX 1024 and elapsed 1024, the sprite moves 1024 fixed-point units, which is
		// one pixel.
		move((velocityX * elapsed) >> 10, (velocityY * elapsed) >> 10);
	}

	public int direction;
	public int speed;
	public int frameTimer;
	public int hitsLeft;
	public int distanceTravelled;
	public int facing;
	public int variant;
	public boolean flipped;
	public boolean hidden;
	public boolean hitBottom;
	public int pixelY;
	public int pixelX; 
	public int depthOffset;
	public int offsetX;
	public int offsetY;
	/**
	 * Two entries, x and y, in 10-bit fixed point.
	 */
	public int position[];
	public int frameStride;
	public Image image;

	public int frameIndex;
	public int frameCount;
	public int frameWidth;
	public int frameHeight;
	public int state;
	public boolean active;
	public int viewFlags;
	public int animType;
	public boolean boundsEnabled;
	public int boundsMinX;
	public int boundsMaxX; 
	public int boundsMaxY;
	public int velocityX;
	public int velocityY;     
	public int prevVelocityX;
	public int prevVelocityY;
}
