import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.io.DataInputStream;
import java.net.URL;
import java.util.Arrays;

/**
 * Typewriter-style text animator. init reads applet parameters, or a source file, into per-line
 * arrays, and calcPositions turns those into pixel positions. A thread started by start then types
 * each page one character at a time into an off-screen image, which update copies to the screen.
 */
public class AppletWriterV2Demo extends Applet implements Runnable {
	/**
	 * page_end is one past the last global line index of the page being typed. Pages take
	 * consecutive runs of lines in order.
	 */
	private int total_lines, total_pages, page_end;
	private int[] lines_in_page;
	private int[] pause_in_page;
	/**
	 * sleep is the per-character delay in milliseconds passed to Thread.sleep. hmargin is used
	 * only for left and right alignment, and vmargin only for top and bottom alignment.
	 */
	private int width, height, sleep, line_space, hmargin, vmargin;
	private int def_page_pause, def_font_size, def_font_style;
	private int[] x_pos, y_pos;
	/**
	 * cycle is the current page index, counter the current global line index and offset how many
	 * characters of that line are shown. run writes them and update reads them to draw a frame.
	 */
	private int cycle, offset, counter;
	private int[] style, font_size;
	private String[] line;
    private String def_font_name;
    private String source_file;
	private String[] x_align, page_valign;
	private String halign, valign;
	private String[] file_lines;
	private String[] font_name;
	private boolean file_data;
    private boolean mouse_pause;
    /**
     * Volatile because the mouse handlers set it on the event thread while the typing thread polls
     * it.
     */
    private volatile boolean mouse_entered;
	private Color[] color;
	private Color def_fg;
	private Color bgcolor;
	private Thread runner;
	private Image offScreenImage;
	/**
	 * Screen graphics captured once in initDrawMode and reused by update and by the mouse
	 * handlers.
	 */
	private Graphics g;
    /**
     * Each parameter falls back to a default when it is absent, empty or unparsable. The order
     * matters: array sizes and the default values must be set before the per-line and per-page
     * loops that use them.
     */
    public void init(){
    	try{
    		try{
    		    // getParameter returns null for an absent parameter, so the equals call throws and
    		    // the catch picks the default. The same pattern repeats for every parameter below.
    		    String in = getParameter("sourcefile");
				if(!in.equals("")) {
    				source_file = in;
					file_data = true;
				}
				else file_data = false;
    		}
    		catch (Exception e){
				file_data = false;
    		}		
			// A file overrides numberOfLines, because loadFile sets total_lines from the number of
			// lines it read.
			if(file_data) loadFile();
			else {
    			try {
    		    	String in = getParameter("numberOfLines");
					if(!in.equals("")) total_lines = Integer.parseInt(in);
					else total_lines = 0;
    			}
    			catch (Exception e){
					total_lines = 0;
    			}		
 			}
    		try {
    		    String in = getParameter("numberOfPages");
				if(!in.equals("")) total_pages = Integer.parseInt(in);
				else total_pages = 0;
    		}
    		catch (Exception e){
				total_pages = 0;
    		}
			// Arrays can be sized only now that total_lines and total_pages are known, and every
			// loop below writes into them.
			initArrays();   
 			try {
    		    String in = getParameter("defFgColor");
				if(!in.equals("")){
    				int first_comma, second_comma;
    		    	int red, green, blue;
    		    	// Expects "r,g,b". For "255,128,0" the commas sit at 3 and 7, giving red from
    		    	// 0..3, green from 4..7 and blue from 8 onward. A missing comma leaves an
    		    	// index of -1, so substring throws and the catch falls back to white.
    		    	first_comma = in.indexOf(",");
    		    	second_comma = in.indexOf(",", first_comma + 1);
    		    	red = Integer.parseInt(in.substring(0, first_comma));
    		    	green = Integer.parseInt(in.substring(first_comma + 1, second_comma));
    		    	blue = Integer.parseInt(in.substring(second_comma + 1, in.length()));
					def_fg = new Color(red, green, blue);
				}
				else def_fg = new Color(255, 255, 255);
    		}
    		catch (Exception e){
				def_fg = new Color(255, 255, 255);
    		}
 			try {
    		    String in = getParameter("defFontSize");
				if(!in.equals(""))def_font_size = Integer.parseInt(in);
				else def_font_size = 12;
    		}
    		catch (Exception e){
				def_font_size = 12;
    		}
 			try {
    			String in = getParameter("defFont");
				if(!in.equals("")) def_font_name = in;
				else def_font_name = "TimesNewRoman";
    		}
    		catch (Exception e){
				def_font_name = "TimesNewRoman";
    		}
 			try {
    		    String in = getParameter("defFontStyle");
				if(in.equalsIgnoreCase("Font.PLAIN")) def_font_style = Font.PLAIN;
				else if(in.equalsIgnoreCase("Font.BOLD")) def_font_style = Font.BOLD;
				else if(in.equalsIgnoreCase("Font.ITALIC")) def_font_style = Font.ITALIC;
				else if(in.equalsIgnoreCase("Font.ITALIC+Font.BOLD")) def_font_style = Font.BOLD | Font.ITALIC;
				else if(in.equalsIgnoreCase("Font.BOLD+Font.ITALIC")) def_font_style = Font.BOLD | Font.ITALIC;
				else def_font_style = Font.PLAIN;
    		}
    		catch (Exception e){
				def_font_style = Font.PLAIN;
    		}
 			try {
    		    String in = getParameter("defLineHorizAlign");
				if(in.equalsIgnoreCase("center")) halign = "center";
				else if(in.equalsIgnoreCase("left")) halign = "left";
				else if(in.equalsIgnoreCase("right")) halign = "right";
				else halign = "center";
    		}
    		catch (Exception e){
				halign = "center";
    		}
 			try {
    		    String in = getParameter("defPageVertAlign");
				if(in.equalsIgnoreCase("top")) valign = "top";
				else if(in.equalsIgnoreCase("middle")) valign = "middle";
				else if(in.equalsIgnoreCase("bottom")) valign = "bottom";
				else valign = "middle";
    		}
    		catch (Exception e){
				valign = "middle";
    		}
 			try {
    		    String in = getParameter("defPagePause");
				if(!in.equals("")) def_page_pause = Integer.parseInt(in);
				else def_page_pause = 0;
    		}
    		catch (Exception e){
				def_page_pause = 0;
    		}
			// Page and alignment defaults are read first so that the pause and valign fallbacks
			// here can use def_page_pause and valign.
			try{
				for(int i = 0; i < total_pages; i++){
					try {
						String in = getParameter("page" + String.valueOf(i + 1) + "TotalLines");
						if(!in.equals("")) lines_in_page[i] = Integer.parseInt(in);
						else lines_in_page[i] = 0;
					}
					catch (Exception e){
						lines_in_page[i] = 0;
					}
				}
			}
			catch (Exception e){
			}
			try{
				for(int i = 0; i < total_pages; i++){
					try {
						String in = getParameter("page" + String.valueOf(i + 1) + "Pause");
						if(!in.equals("")) pause_in_page[i] = Integer.parseInt(in);
						else pause_in_page[i] = def_page_pause;
					}
					catch (Exception e){
						pause_in_page[i] = def_page_pause;
					}
				}
			}
			catch (Exception e){
			}
			// In file mode, initArrays has already filled line[] from the file.
			if(!file_data){
					try{
					for(int i = 0; i < total_lines; i++){
						try {
							String in = getParameter("line" + String.valueOf(i + 1));
							if(!in.equals("")) line[i] = in;
							else line[i] = "";
						}
						catch (Exception e){
							line[i] = "";
						}
					}
				}
				catch (Exception e){
				}
			}
			// A missing style parameter throws on the null, and the catch falls back to
			// def_font_style.
			try{
				for(int i = 0; i < total_lines; i++){
					try {
						String in = getParameter("style" + String.valueOf(i + 1));
						if(in.equalsIgnoreCase("Font.PLAIN")) style[i] = Font.PLAIN;
						else if(in.equalsIgnoreCase("Font.BOLD")) style[i] = Font.BOLD;
						else if(in.equalsIgnoreCase("Font.ITALIC")) style[i] = Font.ITALIC;
						else if(in.equalsIgnoreCase("Font.ITALIC+Font.BOLD")) style[i] = Font.BOLD | Font.ITALIC;
						else if(in.equalsIgnoreCase("Font.BOLD+Font.ITALIC")) style[i] = Font.BOLD | Font.ITALIC;
						else style[i] = Font.PLAIN;
					}
					catch (Exception e){
						style[i] = def_font_style;
					}
				}
			}
			catch (Exception e){
			}
			try{
				for(int i = 0; i < total_lines; i++){
					try {
						String in = getParameter("font" + String.valueOf(i + 1));
						if(!in.equals("")) font_name[i] = in;
						else font_name[i] = def_font_name;
					}
					catch (Exception e){
						font_name[i] = def_font_name;
					}
				}
			}
			catch (Exception e){
			}
			try{
				for(int i = 0; i < total_lines; i++){
					try {
						String in = getParameter("hAlign" + String.valueOf(i + 1));
						// Stored as given; calcPositions compares it case-insensitively with
						// center, right and left.
						if(!in.equals("")) x_align[i] = in;
						else x_align[i] = halign;
					}
					catch (Exception e){
						x_align[i] = halign;
					}
				}
			}
			catch (Exception e){
			}
			try{
				for(int i = 0; i < total_pages; i++){
					try {
						String in = getParameter("page" + String.valueOf(i + 1) + "Valign");
						// calcPositions compares this value with case-sensitive equals, so only
						// exactly top, middle or bottom positions the page.
						if(!in.equals("")) page_valign[i] = in;
						else page_valign[i] = valign;
					}
					catch (Exception e){
						page_valign[i] = valign;
					}
				}
			}
			catch (Exception e){
			}
			try{
				for(int i = 0; i < total_lines; i++){
					try {
						String in = getParameter("color" + String.valueOf(i + 1));
						if(!in.equals("")){
							int first_comma, second_comma;
							int red, green, blue;
							first_comma = in.indexOf(",");
							second_comma = in.indexOf(",", first_comma + 1);
							red = Integer.parseInt(in.substring(0, first_comma));
							green = Integer.parseInt(in.substring(first_comma + 1, second_comma));
							blue = Integer.parseInt(in.substring(second_comma + 1, in.length()));
							color[i] = new Color(red, green, blue);
						}
						else color[i] = def_fg;
					}
					catch (Exception e){
						color[i] = def_fg;
					}
				}
			}
			catch (Exception e){
			}
			try{
				for(int i = 0; i < total_lines; i++){
					try {
						String in = getParameter("size" + String.valueOf(i + 1));
						if(!in.equals("")) font_size[i] = Integer.parseInt(in);
						else font_size[i] = def_font_size;
					}
					catch (Exception e){
						font_size[i] = def_font_size;
					}
				}
			}
			catch (Exception e){
			}
			try {
				String in = getParameter("bgColor");
				if(!in.equals("")){
					int first_comma, second_comma;
					int red, green, blue;
					first_comma = in.indexOf(",");
					second_comma = in.indexOf(",", first_comma + 1);
					red = Integer.parseInt(in.substring(0, first_comma));
					green = Integer.parseInt(in.substring(first_comma + 1, second_comma));
					blue = Integer.parseInt(in.substring(second_comma + 1, in.length()));
					bgcolor = new Color(red, green, blue);
				}
				else bgcolor = new Color(0, 0, 0);
     		}
     		catch (Exception e){
				bgcolor = new Color(0, 0, 0);
     		}
 			try {
    		    String in = getParameter("characterSleep");
				if(!in.equals("")) sleep = Integer.parseInt(in);
				else sleep = 100;
    		}
    		catch (Exception e){
				sleep = 100;
    		}
 			try {
    		    String in = getParameter("lineSpacing");
				if(!in.equals("")) line_space = Integer.parseInt(in);
				else line_space = 0;
    		}
    		catch (Exception e){
				line_space = 0;
    		}
  			try {
    		    String in = getParameter("hPadding");
				if(!in.equals("")) hmargin = Integer.parseInt(in);
				else hmargin = 0;
    		}
    		catch (Exception e){
				hmargin = 0;
    		}
 			try {
    		    String in = getParameter("vPadding");
				if(!in.equals("")) vmargin = Integer.parseInt(in);
				else vmargin = 0;
    		}
    		catch (Exception e){
				vmargin = 0;
    		}
 			try {
    		    String in = getParameter("mousePause");
				// Only an explicit false turns off pausing on hover; any other value, or a missing
				// parameter, leaves it on.
				if(in.equalsIgnoreCase("true")) mouse_pause = true;
				else if(in.equalsIgnoreCase("false")) mouse_pause = false;
				else mouse_pause = true;
    		}
    		catch (Exception e){
				mouse_pause = true;
    		}
    		// Must run before calcPositions, which positions lines from width and height.
    		initDrawMode();
			calcPositions();
    	}   
    	catch (Exception e){
    		showStatus("Error while initializing");
    	} 
    }

	/**
	 * Reads the file next to the applet's code base one line per entry, trimming each line, into a
	 * buffer that keeps the first 1000 lines. The line count then replaces numberOfLines, so this
	 * must run before initArrays sizes the arrays.
	 */
	public void loadFile(){
		try{
			String[] temp = new String[1000];
			int temp_total = 0;
			URL source_url = new URL(getCodeBase(), source_file);
			try(DataInputStream source_loader = new DataInputStream(source_url.openStream())){
				String data = source_loader.readLine();
				// Stops at the end of the stream or after 1000 lines, whichever comes first.
				while(data != null && temp_total < temp.length){
					temp[temp_total++] = data.trim();
					data = source_loader.readLine();
				}
			}
			total_lines = temp_total;
			file_lines = new String[temp_total];
			System.arraycopy(temp, 0, file_lines, 0, temp_total);
		}
		catch(Exception e){
    		// With file_data cleared, initArrays will not copy from file_lines.
    		showStatus("Error opening file");
			file_data = false;
		}
	}

    public void initDrawMode(){
    	// The off-screen image matches the applet's size so that update can clear and redraw the
    	// whole area on each frame.
    	width  = size().width; 
    	height = size().height;
    	offScreenImage = createImage(width, height);
		g = getGraphics();
    }
    
    public void initArrays(){
    	try{
			line = new String[total_lines];
			if(file_data){
				// file_lines has exactly total_lines entries, so the copy fills line[], after
				// which the reference is dropped.
				System.arraycopy(file_lines, 0, line, 0, file_lines.length);
				file_lines = null;
			}
			lines_in_page = new int[total_pages];
			pause_in_page = new int[total_pages];
			style = new int[total_lines];
			color = new Color[total_lines];
			x_pos = new int[total_lines];
			x_align = new String[total_lines];
			y_pos = new int[total_lines];
			page_valign = new String[total_pages];
			font_size = new int[total_lines];
			font_name = new String[total_lines];
  		}
    	catch (Exception e){
    		showStatus("Error while initializing");
    	} 
    }
    
    public void calcPositions(){
    	FontMetrics fontmetric;
    	int total = 0, lead = 0;
    	// Holds per-line step heights. It shadows the height field, so this.height below means the
    	// applet height.
    	int[] height = new int[total_lines];
    	for(int i = 0; i < total_lines; i++){
	    	fontmetric = getFontMetrics(new Font(font_name[i], style[i], font_size[i]));
			// Centering example: a width of 300 and a 100-pixel string give x = 100. Right
			// alignment ends the text hmargin pixels from the edge, and left alignment starts
			// hmargin in. Any other value leaves x_pos at 0.
			if(x_align[i].equalsIgnoreCase("center")) x_pos[i] = (width - fontmetric.stringWidth(line[i])) /2;
			else if(x_align[i].equalsIgnoreCase("right")) x_pos[i] = width - fontmetric.stringWidth(line[i]) - hmargin;
			else if(x_align[i].equalsIgnoreCase("left")) x_pos[i] = hmargin;
		}
    	for(int i = 0; i < total_pages; i++){
	    	int total_h = 0;
			total += lines_in_page[i];
			for(int j = total - lines_in_page[i]; j < total; j++){
				fontmetric = getFontMetrics(new Font(font_name[j], style[j], font_size[j]));
				/* the first line of a page is measured without its leading */
				if(j == total - lines_in_page[i]){
					// lead keeps the first line's leading, which is used for the top offset and
					// for the total-height correction.
					lead = fontmetric.getLeading();
					height[j] = fontmetric.getAscent() + fontmetric.getDescent();
				}
				else{
					height[j] = fontmetric.getHeight();
				}
				// total_h sums each line's full height plus line_space over the page.
				total_h = total_h + fontmetric.getHeight() + line_space;
			}
			total_h -= (lead - 6 - line_space);
			if(page_valign[i].equals("middle")){
				// Each step adds a line's height and spacing before storing, so y_pos is the
				// baseline passed to drawString. Example: applet height 200 and total_h 60 start
				// at 70. A first line with ascent 11, descent 3 and line_space 2 then lands at 86.
				int y = (this.height - total_h) / 2;
				for(int j = total - lines_in_page[i]; j < total; j++){
					y += height[j] + line_space;
					y_pos[j] = y;
				}
			}
			else if(page_valign[i].equals("top")){
				// Top-aligned pages start at the first line's leading plus vmargin.
				int y = lead + vmargin;
				for(int j = total - lines_in_page[i]; j < total; j++){
					y += height[j] + line_space;
					y_pos[j] = y;
				}
			}
			else if(page_valign[i].equals("bottom")){
				// Bottom-aligned pages start total_h plus vmargin above the bottom edge.
				int y = this.height - total_h - vmargin;
				for(int j = total - lines_in_page[i]; j < total; j++){
					y += height[j] + line_space;
					y_pos[j] = y;
				}
			}
		}
    }
    
    public void start(){
    	int paged_lines = 0;
		// Example: pages of 3 and 4 lines give 7, so numberOfLines must be 7 unless a file
		// supplied more lines.
		for(int i = 0; i < total_pages; i++) paged_lines += lines_in_page[i];
		/* only run when the page line counts add up to the number of lines, or in file mode stay within them */
    	// The null check keeps a second start from launching another thread while one is running.
    	if(runner == null && (paged_lines == total_lines || (file_data && paged_lines < total_lines))){
    		runner = new Thread(this);
    		runner.start();
    	}
    }

    public void stop(){
    	if(runner != null && runner.isAlive()){
    		// Thread.stop could kill the thread while it holds AWT's lock and freeze the host, so the
    		// thread is interrupted and returns from its next sleep.
    		runner.interrupt();
    		// Clearing runner lets a later start create a fresh thread.
    		runner = null;
    	}
    }

    public void run(){
    	// Repeats the whole set of pages until the thread ends, and each pass restarts at the
    	// first page.
    	while(runner.isAlive()){
		    showStatus("Free applets at www.applet-vendor.example");
    		page_end = 0;
    		cycle = 0;
    		while(cycle < total_pages){
    			// page_end advances by this page's size, and counter starts at the page's first
    			// line.
    			page_end = page_end + lines_in_page[cycle];
    			counter = page_end - lines_in_page[cycle];
    			while(counter < page_end){
    				offset = 1;
    				// offset runs from 1 to the line's length; an empty line skips the loop and
    				// adds no delay.
    				while(offset <= line[counter].length()){
    					// While the mouse is over the applet, this decrement cancels the increment
    					// at the bottom. The same frame therefore repeats every sleep ms and
    					// typing holds still.
    					if(mouse_entered) offset--;
    					update(g);
    					try {
    						Thread.sleep(sleep);
    					}
    					catch (Exception e){  
    						// A sleep interrupted by stop ends the thread; other exceptions are
    						// ignored.
    						if(e instanceof InterruptedException) return;
    					}
						// After the last character of a page's last non-empty line, the finished
						// page is held for pause_in_page milliseconds.
						if((offset == line[counter].length()) && String.join("", Arrays.copyOfRange(line, counter + 1, page_end)).isEmpty()){
							long hold_start = System.currentTimeMillis();
							// hold_start is not reset while the mouse hovers, so hover time counts
							// toward the pause. The frame is redrawn every sleep ms during the
							// hold.
							while((hold_start + pause_in_page[cycle]) > System.currentTimeMillis()){
    							while(mouse_entered){
									try {
										Thread.sleep(10);
									}
									catch (Exception e){
										if(e instanceof InterruptedException) return;
									}
    							}
	    						update(g);
								try {
									Thread.sleep(sleep);
								}
								catch (Exception e){  
									if(e instanceof InterruptedException) return;
								}
							}
						}
    					offset ++;
    				}
    				counter++;
				}
				cycle++;
			}
		}
	}

    /**
     * Builds the whole frame off-screen and copies it with a single drawImage; the g parameter
     * shadows the field. Synchronized with the mouse handlers so they never copy a half-drawn
     * image.
     */
    public synchronized void update(Graphics g){
		String word;
		Graphics buffer = offScreenImage.getGraphics();
		buffer.clipRect(0, 0, width, height);
		buffer.setColor(bgcolor);
		buffer.fillRect(0, 0, width, height);
		if((page_end - counter) < lines_in_page[cycle]){
			for(int i = page_end - lines_in_page[cycle]; i < counter; i++){
				buffer.setFont(new Font(font_name[i], style[i], font_size[i]));
    		 	buffer.setColor(color[i]);
    			buffer.drawString(line[i], x_pos[i], y_pos[i]);
    		}
    	}
		// Only the first offset characters of the current line are drawn, which produces the
		// typing effect.
		word = line[counter].substring(0, offset);
		buffer.setFont(new Font(font_name[counter], style[counter], font_size[counter]));
    	buffer.setColor(color[counter]);
    	buffer.drawString(word, x_pos[counter], y_pos[counter]);
    	g.drawImage(offScreenImage, 0, 0, null);
	}
    
	/**
	 * Returning true marks the event as handled in the AWT 1.0 event model. Copying the last frame
	 * shows the frozen state at once, without drawing the typing thread's state as it changes.
	 */
	public synchronized boolean mouseEnter(Event e, int x, int y){
    	if(mouse_pause){
    		mouse_entered = true;
			g.drawImage(offScreenImage, 0, 0, null);
		}
    	return true;
	}
	
    /**
     * Clearing the flag lets run resume advancing offset, and the copy redraws the last frame at
     * once.
     */
    public synchronized boolean mouseExit(Event e, int x, int y){
    	if(mouse_pause){
    		mouse_entered = false;
			g.drawImage(offScreenImage, 0, 0, null);
		}
		return true;
	}
}
