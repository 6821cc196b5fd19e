import javax.microedition.lcdui.Graphics;

// Sprite animation controller
public final class Animation {
   public Animation(SpriteSheet sheet) {
      m_pSprite = sheet;
      // The animation stays idle until start() is called; draw() still shows frame 0 of sequence
      // 0.
      m_IsStopped = true;
   }

   // Set position to draw sprite
   final void setPosition(int x, int y) {
      m_xPos = x;
      m_yPos = y;
   }

   // Restart animation, No clean-up takes place
   // Params: nAnimIndex  = animation index
   final void start(int nAnimIndex, boolean bLooping) {
      m_nAnimIndex   = nAnimIndex;
      m_bLooping   = bLooping;
      m_nFrameIndex   = 0;
      // Starting at -1 gives frame 0 one extra tick: with duration 2 it changes on the third
      // advance(), and later frames change on every second call.
      m_nFrameTicks   = -1;
      m_IsStopped   = false;
   }

   // Update to next frame
   final void advance() {
      if (m_IsStopped)
         return;

      // Durations are unsigned bytes indexed from the layer's start position, so 0..255 ticks; a
      // duration of 0 moves on every call.
      m_nFrameTicks++;

      // Test if time to advance to new frame
      if (m_nFrameTicks >= (m_pSprite.m_FrameDurations[(m_pSprite.m_nLayerStartPos[m_nAnimIndex] & 0xFFFF) + m_nFrameIndex] & 0xFF)) {

         // Advance to next frame
         m_nFrameTicks  = 0;
         m_nFrameIndex++;

         // Test if end of animation reached
         if (m_nFrameIndex >= (m_pSprite.m_nLayerSize[m_nAnimIndex] & 0xFF)) {

            // If in looping mode, then loop back to the start
            if (m_bLooping) {
               // Loop back to start
               m_nFrameIndex = 0;      // normal frame sequence
            } else {

               // Not looping end animation and revert to last frame of sequence
               m_nFrameIndex--;
               // A finished one-shot animation holds its last frame, and only start() resumes
               // advancing.
               m_IsStopped = true;
            }
         }
      }
   }

   // Paint current animation frame
   final void draw(Graphics g) {
      m_pSprite.drawSprite(g, m_nAnimIndex, m_nFrameIndex, m_xPos, m_yPos, m_Flags);
   }

   // Instance vars
   boolean        m_bLooping;         //    In looping mode

   // Animation index, frame index, frame ticks
   int            m_nAnimIndex;         //    Animation sequence
   int            m_nFrameIndex;         //    Frame into animation sequence
   int            m_nFrameTicks;         //    Frame duration count
   int            m_Flags;
   int            m_xPos;
   int            m_yPos;
   boolean            m_IsStopped;
   SpriteSheet         m_pSprite;         //    Sprite data
}
