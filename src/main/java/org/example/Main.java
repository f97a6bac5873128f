package org.example;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Scanner;

public class Main {
    static public boolean close = false;

    /**
     * 执行命令，并可持续输入，直到程序退出
     */
    public static void main(String[] args) throws Exception {
        // 读取文件中的命令
        BufferedReader reader = new BufferedReader(new FileReader("script.txt"));
        String script = reader.readLine();
        reader.close();
        // 执行命令行
        Process run = Runtime.getRuntime().exec(script);
        // On JVM exit, forcibly kill any processes the child spawned, then the child process itself.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            ProcessHandle handle = run.toHandle();
            handle.descendants().forEach(ProcessHandle::destroyForcibly);
            handle.destroyForcibly();
        }));
        // 创建管道以获取命令的输出
        InputStream ins = run.getInputStream();
        // 读取命令的输出并打印到控制台
        Thread readThread = new Thread(() -> {
            try {
                printLines(ins);
            } catch (Exception e) {
                e.printStackTrace();
            }
            close = true;
        });
        readThread.start();

        // 读取命令的错误输出并打印到控制台
        Thread errThread = new Thread(() -> {
            try {
                printLines(run.getErrorStream());
            } catch (Exception e) {
                e.printStackTrace();
            }
            close = true;
        });
        errThread.start();

        // 创建管道以写入命令的输入
        Thread writeThread = new Thread(() -> {
            BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
            Scanner scanner = new Scanner(br);
            OutputStream out = run.getOutputStream();
            // close is checked only between lines, so a blocked hasNextLine is ended by System.exit,
            // not this test. At the end of the console's input, the command's input is closed.
            while (!close && scanner.hasNextLine()) {
                String cmd = scanner.nextLine();
                try {
                    // nextLine strips the line terminator, so it is re-added; flush delivers each
                    // line immediately.
                    out.write((cmd + "\n").getBytes());
                    out.flush();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            try {
                out.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        writeThread.start();

        // stdout and stderr are awaited: once the child closes both, the program ends.
        readThread.join();
        errThread.join();

        System.out.println("end");
        // System.exit is needed because the write thread stays blocked in hasNextLine and would keep
        // the JVM alive; exiting also runs the shutdown hook.
        System.exit(0);
    }

    public static void printLines(InputStream ins) throws Exception {
        String line;
        BufferedReader in = new BufferedReader(new InputStreamReader(ins));
        while ((line = in.readLine()) != null) {
            System.out.println(line);
        }
    }
}
