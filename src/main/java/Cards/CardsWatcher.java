/*
 * Timer task that polls the working directory for files ending in .inx and hands the first one
 * listed to a new RequestProcessor thread, so at most one file is dispatched per run. setProgram
 * must be called before the timer runs the task, because the program reference is passed to each
 * processor.
 */
package Cards;

import java.io.File;
import java.io.FileFilter;
import java.util.TimerTask;

public class CardsWatcher extends TimerTask  {
    String path = System.getProperty("user.dir");
    Cards_2 program;
    
    public void  setProgram(  Cards_2 program) {
        this.program = program;
    }

    @Override
    public void run() {
        File folder = new File(path);
        File[] files = folder.listFiles(new RequestFileFilter());
        if (files.length > 0){
           RequestProcessor processor = new RequestProcessor(program,files[0]);
           processor.start();
        }
        
        
    }

    class RequestFileFilter implements FileFilter { 
        public RequestFileFilter() {
           
        }

        @Override
        public boolean accept(File pathname) {
            String name = pathname.getName();
            return name.endsWith(".inx"); 
        }
    }
   
}
