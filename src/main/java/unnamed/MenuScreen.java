package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Menu screen for the game
public final class MenuScreen extends BaseScene implements Screen {
	private Image background, titleImage, menuImage, frameTopLeft, frameBottomLeft, frameTopRight, frameBottomRight;
	private Image edgeSide, edgeTop, edgeBottom;
	private Sprite cursor, arrowLeft, arrowRight;
	private int state = 0; // 0: main menu, 1-4: framed panels (2: music setting, 3: contact info)
	/**
	 * selection runs 0 to 27; selection % 4 is the step within an item's animation and selection /
	 * 4 is the item index, 0 to 6.
	 */
	private byte selection = 0;
	private byte animTick = 0;
	private DialogBox backButton;
	private GameContext game;

	// Constructor loads images and creates menu elements
	public MenuScreen(GameContext game) {
		this.game = game;
		this.background = loadImage("/imageMenub.png");
		this.menuImage = loadImage("/menu.png");
		this.arrowLeft = createSprite("/menuChoose.sprite", menuImage, true);
		this.arrowLeft.setAnimation((byte) 28);
		this.arrowRight = createSprite("/menuChoose.sprite", menuImage, true);
		this.arrowRight.setAnimation((byte) 29);
		this.cursor = createSprite("/menuChoose.sprite", menuImage, true);
		this.titleImage = loadImage("/imageMenub1.png");
		this.frameTopLeft = loadImage("/imagel1.png");
		this.frameBottomLeft = loadImage("/imagel2.png");
		this.frameTopRight = loadImage("/imager1.png");
		this.frameBottomRight = loadImage("/imager2.png");
		this.edgeSide = loadImage("/imagelr1.png");
		this.edgeTop = loadImage("/imagelr2.png");
		this.edgeBottom = loadImage("/imagelr3.png");
		this.backButton = new DialogBox();
		this.backButton.setText("\u8fd4\u56de"); // Set text for back button
		this.backButton.setPosition(200, 300); // Set position for back button
	}

	public final void update() {
	}

	// Handles key press events for menu navigation
	public final void keyPressed(int keyCode) {
		int action = BaseScene.keyToAction(keyCode);
		super.keyState |= action;

		// States 1 to 4 all go back to the menu with the right soft key and step selection back by
		// one.
		switch (this.state) {
		case 0: { // Main menu navigation
			// Phases 0 and 1 are the cursor's moves up and down and take only up; 2 rests; 3 is
			// the confirm step and ignores input.
			switch (this.selection % 4) {
			case 0:
				switch (action) {
				case 1:
				case 4:
					// Moving by -6 from phase 0 lands on phase 2 of the previous item, e.g. 8
					// becomes 2. paint wraps negatives by adding 28.
					this.selection -= 6;
					return;
				default:
					return;
				}
			case 1:
				switch (action) {
				case 1:
				case 4:
					// Back to phase 2 of the item the move came from, e.g. 5 becomes 2.
					this.selection -= 3;
					return;
				default:
					return;
				}
			case 2:
				switch (action) {
				case 1:
				case 4:
					this.selection -= 6;
					return;
				case 2:
				case 8:
					// Adding 3 from phase 2 reaches phase 1 of the next item, e.g. 2 becomes 5,
					// which then advances to 6.
					this.selection += 3;
					return;
				case 2048:
				case 262144:
					// Phase 3 is the confirm step; paint dispatches it once the cursor animation
					// reaches its last frame.
					++this.selection;
					return;
				default:
					return;
				}
			case 3:
				return;
			default:
				return;
			}
		}

		case 1:
			switch (action) {
			case 4096: // Back button
				this.state = 0;
				// Steps back from phase 3 to phase 2 so the item is not confirmed again.
				--this.selection;
				return;
			default:
				return;
			}

		// Handle music setting state
		case 2:

			switch (action) {
			case 1:
			case 2:
			case 4:
			case 8:
			case 2048:
			case 262144:
					this.game.setMusic(!this.game.musicOn); // Toggle music
					return;
			case 4096: // Back button
				this.state = 0;
				--this.selection;
				return;
			default:
				return;
			}

		// Handle contact information state
		case 3:

			switch (action) {
			case 4096: // Back button
				this.state = 0;
				--this.selection;
				return;
			default:
				return;
			}

		case 4:

			switch (action) {
			case 4096: // Back button
				this.state = 0;
				--this.selection;
				return;
			default:
				return;
			}

		default:
			this.state = 0;
		}
	}

	public final void keyReleased(int keyCode) {
		int action = BaseScene.keyToAction(keyCode);
		super.keyState &= ~action;
	}

	public final void tick() {
	}

	public final void paint(Graphics g) {
		// Runs before drawing so the music state is reapplied whenever Settings asks for it.
		if (Settings.refreshMusic) {
			this.game.setMusic(this.game.musicOn); // Re-apply the current music setting
		}

		switch (this.state) {
		case 0:
			if (this.background != null) {
				g.drawImage(this.background, 0, 0, 0); // Draw background
			}

			// Animate arrows
			if (this.arrowLeft != null) {
				// Arrows advance one frame every second paint.
				++this.animTick;
				if (this.animTick == 2) {
					this.animTick = 0;

					this.arrowRight.nextFrame();
					this.arrowLeft.nextFrame();
				}

				this.arrowRight.draw(g);
				this.arrowLeft.draw(g);
			}

			if (this.cursor != null) {
				// Adjust cursor position based on current selection
				if (this.selection < 0) {
					this.selection += 28;
				} else if (selection > 27) {
					this.selection -= 28;
				}

				// A new selection restarts the cursor animation at frame 0 so the last-frame check
				// below waits for the full animation.
				if (this.cursor.getAnimation() != this.selection) {
					this.cursor.setFrame((byte) 0);
					this.cursor.setAnimation(this.selection);
				} else {
					this.cursor.nextFrame();
				}

				// Handle cursor action based on current selection
				if (this.cursor.getFrame() == this.cursor.getFrameCount() - 1) {
					switch (this.selection % 4) {
					case 0:
						// Phase 0 jumps to 2 and phase 1 to 2 once the animation ends, leaving the
						// cursor resting on phase 2.
						this.selection = (byte) (this.selection + 2);
						break;
					case 1:
						++this.selection;
						break;
					case 3:
						switch (this.selection / 4) {
						case 0:
							if (this.cursor.getFrame() == this.cursor.getFrameCount() - 1) {
								this.game.scene = this.game.createScene();
							}

							this.game.stage = 0;
							break;
						case 1:
							if (this.cursor.getFrame() == this.cursor.getFrameCount() - 1) {
								this.game.scene = this.game.createScene();
							}
							break;
						case 2:
							if (this.cursor.getFrame() == this.cursor.getFrameCount() - 1) {
								this.state = 1;
							}
							break;
						case 3:
							if (this.cursor.getFrame() == this.cursor.getFrameCount() - 1) {
								this.game.hidden = true;
								this.game.midlet.display.setCurrent(new ChannelPrompt(this.game.midlet)); // Show channel prompt
								// Leaves phase 3 so returning to the menu does not confirm the
								// item again.
								--this.selection;
							}
							break;
						case 4:
							if (this.cursor.getFrame() == this.cursor.getFrameCount() - 1) {
								this.state = 2; // Switch to music setting
							}
							break;
						case 5:
							if (this.cursor.getFrame() == this.cursor.getFrameCount() - 1) {
								this.state = 3; // Switch to contact info
							}
							break;
						case 6:
							if (this.cursor.getFrame() == this.cursor.getFrameCount() - 1) {
								this.game.hidden = true;
								this.game.midlet.display.setCurrent(new ExitScreen(this.game.midlet)); // Show exit screen
								--this.selection;
							}
						}
					}
				}

				this.cursor.draw(g);
				// Centres the title on a 240-pixel width; titleImage must have loaded or this
				// throws.
				g.drawImage(this.titleImage, 120 - (this.titleImage.getWidth() >> 1), 50, 0); // Draw title image
				return;
			}
			return;

		case 1:
			this.drawScene(g);
			return;

		case 2:
			this.drawScene(g);
			return;

		case 3:
			this.drawScene(g);
			return;

		case 4:
			this.drawScene(g);

		default:
		}
	}

	// Draws the common scene elements across multiple states
	private void drawScene(Graphics g) {
		g.setColor(16777215);
		g.fillRect(0, 0, 240, 320); // Fill the background
		g.setColor(0);
		g.fillRect(2, 2, 236, 316); // Fill the inner area

		// Draw edges and frame
		for (int i = 0; i < 95; ++i) {
			g.drawImage(this.edgeSide, 0, this.frameTopLeft.getHeight() + i * 3, 0);
			g.drawImage(this.edgeSide, 240 - this.edgeSide.getWidth(), this.frameTopLeft.getHeight() + i * 3, 0);
			g.drawImage(this.edgeTop, this.frameTopLeft.getWidth() + i % 67 * 3, 0, 0);
			g.drawImage(this.edgeBottom, this.frameBottomLeft.getWidth() + i % 78 * 3,
					320 - this.edgeBottom.getHeight(), 0);
		}

		// Corners are drawn after the edges so they cover the edge tiles' ends.
		g.drawImage(this.frameTopLeft, 0, 0, 0);
		g.drawImage(this.frameBottomLeft, 0, 320 - this.frameBottomLeft.getHeight(), 0);
		g.drawImage(this.frameTopRight, 240 - this.frameTopRight.getWidth(), 0, 0);
		g.drawImage(this.frameBottomRight, 240 - this.frameBottomRight.getWidth(),
				320 - this.frameBottomRight.getHeight(), 0);

		// Draw state-specific content
		switch (this.state) {
		case 1:
			this.game.drawPanel(g); // Draw the game context's panel
			break;

		case 2:
			g.setColor(16777215);
			if (this.game.musicOn) {
				g.drawString("音乐  开", 70, 150, 0); // Display "Music On"
			} else {
				g.drawString("音乐  关", 70, 150, 0); // Display "Music Off"
			}
			break;

		case 3:
			g.setColor(16777215);
			int yPosition = 30;
			int xPosition = 10;
			int maxLineWidth = 220;
			String contactInfo = "示例游戏 \n客服电话 \n010-55501234 \n客服邮箱 \nsupport@mail.example \n";

			// Each pass draws one line, ending at a newline or where width would pass 220 pixels,
			// then cuts it off the front of the string.
			while (true) {
				int lineBreakIndex = 0;
				Font currentFont = g.getFont();
				int lineLength = 0;
				int charIndex = 0;

				while (true) {
					if (charIndex >= contactInfo.length()) {
						// No break point found, so the remaining text fits on one line and is
						// drawn after the loop.
						lineBreakIndex = 0;
						break;
					}

					char currentChar;
					if ((currentChar = contactInfo.charAt(charIndex)) == '\n') {
						lineBreakIndex = charIndex + 1;
						break;
					}

					// Check if char width exceeds max width to wrap text
					if ((lineLength += currentFont.charWidth(currentChar)) > maxLineWidth) {
						lineBreakIndex = charIndex;
						break;
					}

					++charIndex;
				}

				// Break out of loop if no further lines to process
				if (lineBreakIndex == 0) {
					// A break index of 0 also happens if the very first character is too wide,
					// which ends the loop too.
					break;
				}

				String currentLine;
				// A newline break drops the newline; a width break keeps the character for the
				// next line.
				if (contactInfo.charAt(lineBreakIndex - 1) == '\n') {
					currentLine = contactInfo.substring(0, lineBreakIndex - 1);
				} else {
					currentLine = contactInfo.substring(0, lineBreakIndex);
				}

				// Draw text on the screen
				g.drawString(currentLine, xPosition, yPosition, 0);
				contactInfo = contactInfo.substring(lineBreakIndex, contactInfo.length());
				yPosition += 30; // Move to next line
			}

			// Draw the remaining text
			g.drawString(contactInfo, xPosition, yPosition, 0);
			this.backButton.paint(g);
			return;
		}

		this.backButton.paint(g); // Draw the back button
	}
}
