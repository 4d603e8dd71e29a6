// Stand-in for the GPU renderer's filter (GPUImageFilter): these machines have no GPU, so no shader
// program is built and the shaders are not kept.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageFilter {

    public GPUImageFilter(String vertexShader, String fragmentShader) {
    }

    /** Set-up, run once before the first frame. */
    public void onInit() {
    }

    /** Per-frame work, run before each draw. */
    protected void onDrawArraysPre() {
    }

    /** The shader program's id: 0, none. */
    public int getProgram() {
        return 0;
    }
}
